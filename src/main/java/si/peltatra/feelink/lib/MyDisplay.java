package si.peltatra.feelink.lib;

/**
 * The screen as SplashScreenActivity.GetDisplay reads it: pixel size, density and a size bucket
 * 1 (ldpi) to 5 (xxhdpi).
 */
public class MyDisplay {
	public static int Height;
	public static int Width;
	public static float Density;
	public static int ScreenSize;
}
