package jp.co.vellato.android.mangagenerator;

/**
 * Build-wide settings and the free scenes of the scene screen.
 */
public class AppConfig {
	public static final boolean DEBUG = false;

	/**
	 * The free scenes, one row a page: each scene is {background, surface (frame), icon}; 0 means
	 * none.
	 */
	public static final int[][][] SCENE_RIDS = {
		{
			{ 0, 0, R.drawable.ic_launcher },
			{ R.drawable.scene_p1_1_bg, R.drawable.scene_p1_1_sf, R.drawable.scene_p1_1_icon },
			{ R.drawable.scene_p1_2_bg, R.drawable.scene_p1_2_sf, R.drawable.scene_p1_2_icon },
			{ R.drawable.scene_p1_3_bg, R.drawable.scene_p1_3_sf, R.drawable.scene_p1_3_icon },
		},
		{
			{ R.drawable.scene_p2_1_bg, R.drawable.scene_p2_1_sf, R.drawable.scene_p2_1_icon },
			{ R.drawable.scene_p2_2_bg, R.drawable.scene_p2_2_sf, R.drawable.scene_p2_2_icon },
			{ R.drawable.scene_p2_3_bg, R.drawable.scene_p2_3_sf, R.drawable.scene_p2_3_icon },
		},
	};
}
