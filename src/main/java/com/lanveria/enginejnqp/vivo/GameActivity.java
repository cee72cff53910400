package com.lanveria.enginejnqp.vivo;

import com.lanveria.engine.made.AppActivity;

/**
 * The game's activity on the Lua engine (AppActivity). Game builds on it.
 */
public class GameActivity extends AppActivity {
}
