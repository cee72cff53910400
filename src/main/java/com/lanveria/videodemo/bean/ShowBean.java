package com.lanveria.videodemo.bean;

/**
 * VideoBuffer 中的一项
 */
public class ShowBean {
}
