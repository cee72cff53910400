package core.godsdk.lanveria.com.godsdkvivoonline;

public final class R
{
}
