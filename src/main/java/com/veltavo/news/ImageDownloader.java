package com.veltavo.news;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows images from the web in image views, keeping each in a file cache that StoryActivity also
 * reads.
 */
public class ImageDownloader {

	static File cacheFile(String url) {
		return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.discovery-image-view-cache/" + url.hashCode() + ".jpg");
	}

	/**
	 * Shows the cached file at once; otherwise fetches off the UI thread. A view that was handed
	 * another url meanwhile keeps the newer one.
	 */
	public void download(final String url, final ImageView view) {
		view.setTag(url);
		File file = cacheFile(url);
		if (file.exists()) {
			view.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				final Bitmap bitmap = syncDownload(url);
				if (bitmap != null) {
					view.post(new Runnable() {
						public void run() {
							if (url.equals(view.getTag()))
								view.setImageBitmap(bitmap);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Fetches the image into the cache now; null when it can't be had.
	 */
	public Bitmap syncDownload(String url) {
		Bitmap bitmap = Util.loadImageFromWebOperations(url);
		if (bitmap != null) {
			File file = cacheFile(url);
			file.getParentFile().mkdirs();
			try {
				FileOutputStream out = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}
}
