/*
 * Sets a server-area icon on an ImageView and caches decoded bitmaps per area. It first tries
 * icon/server_icon_<area>.png in the app's files directory. When that file is missing or cannot be
 * decoded, it falls back to a mipmap resource of the same name.
 */
package com.torrelio.youtu.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.torrelio.youtu.App;
import com.torrelio.youtu.data.LogUtils;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IconManager {
	
	private static IconManager m_instance = new IconManager();
	private  Map<String, Bitmap> m_icons = new ConcurrentHashMap<String, Bitmap>();

	private IconManager(){}
	
	public static  IconManager getInstance(){
		return m_instance;
	}
	
	public void loadAreaIcon(ImageView view, String area) {

		// A null area maps to "default", so server_icon_default.png is tried.
		if (area == null) {
			area = "default";
		}

		Bitmap icon = m_icons.get(area);

		if (icon == null) {
			File f = new File(App.getAppContext().getFilesDir(), "icon/server_icon_" + area + ".png");
			LogUtils.eLog(getClass().getName(),
					"[loadAreaIcon]: path:" + f.getAbsolutePath() + "   exists:" + f.exists());
			if (f.exists()) {
				icon = BitmapFactory.decodeFile(f.getAbsolutePath());
			}

			// Only successful decodes are cached, so for an area that failed the file is checked
			// again on every call.
			if (icon != null) {
				m_icons.put(area, icon);
			} else {
				LogUtils.eLog(getClass().getName(), "[loadAreaIcon]: load wrong! area:" + area);
			}
		}

		if (icon != null) {
			view.setImageBitmap(icon);
		} else {
			int resId = view.getResources().getIdentifier("server_icon_" + area, "mipmap", "com.torrelio.youtu");
			view.setImageResource(resId);
		}
	}
}
