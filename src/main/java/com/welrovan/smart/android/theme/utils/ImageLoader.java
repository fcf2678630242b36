/*
 * Loads bitmaps for ImageViews from http URLs or packaged assets through one lazily created
 * instance. display records the request key for the view and shows a cached bitmap at once;
 * otherwise it clears the view and hands the load to a two-thread pool. The worker opens and
 * decodes the image, blurs it if asked, caches it under the key and posts it to the main thread.
 * There the bitmap is set only if that view's latest key still matches.
 */
package com.welrovan.smart.android.theme.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images off the main thread, from http URLs or from the assets ("file:///android_asset/..."),
 * and sets them on the main thread; a recycled view gets only the image last asked for it.
 */
public class ImageLoader
{
	private static final String ASSET = "file:///android_asset/";
	/**
	 * Created on the first getInstance call; the method is synchronized so two threads cannot both
	 * create one.
	 */
	private static ImageLoader _instance;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ExecutorService executor = Executors.newFixedThreadPool(2);
	/**
	 * Holds the latest key asked for each view; the weak keys keep the map from holding views
	 * alive.
	 */
	private final Map<ImageView, String> views = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * The size limit is in bytes because sizeOf returns getByteCount; a 512x512 ARGB_8888 bitmap
	 * takes 1 MiB, so about eight of those fit.
	 */
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024)
	{
		@Override
		protected int sizeOf(String key, Bitmap value)
		{
			return value.getByteCount();
		}
	};

	private ImageLoader(Context context)
	{
		// Keeps the application context, so the shared instance does not hold on to an activity.
		this.context = context.getApplicationContext();
	}

	public static synchronized ImageLoader getInstance(Context context)
	{
		if (_instance == null)
			_instance = new ImageLoader(context);
		return _instance;
	}

	public void DisplayImage(String url, ImageView imageView)
	{
		display(url, imageView, false);
	}

	public void DisplayImageBlur(String url, ImageView imageView)
	{
		display(url, imageView, true);
	}

	private void display(final String url, final ImageView imageView, final boolean blur)
	{
		// The prefix keeps blurred and plain copies of one URL apart, e.g. "blur:" + url versus
		// url.
		final String key = (blur ? "blur:" : "") + url;
		// Recorded before the cache check, so even a cached hit becomes the view's latest request
		// and any load still running for it is dropped.
		views.put(imageView, key);
		Bitmap cached = cache.get(key);
		if (cached != null)
		{
			imageView.setImageBitmap(cached);
			return;
		}
		// Clears a recycled view so it does not show its previous image while loading.
		imageView.setImageDrawable(null);
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				final Bitmap bitmap = load(url, blur);
				// A failed load caches nothing and leaves the view empty, so a later call tries
				// again.
				if (bitmap == null)
					return;
				cache.put(key, bitmap);
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// Runs on the main thread; if the view was asked for another key in the
						// meantime, the bitmap stays cached but is not shown.
						if (key.equals(views.get(imageView)))
							imageView.setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	private Bitmap load(String url, boolean blur)
	{
		try
		{
			InputStream in = url.startsWith(ASSET) ? context.getAssets().open(url.substring(ASSET.length()))
					: new URL(url).openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			// A stream that does not decode gives null, which is returned without blurring.
			return bitmap != null && blur ? blur(bitmap) : bitmap;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Box blur of a copy scaled down to a quarter, which the view scales up again.
	 */
	private static Bitmap blur(Bitmap source)
	{
		// Each side is divided by 4 with a floor of 1 pixel: 10x3 becomes 2x1. The mutable
		// ARGB_8888 copy is what allows setPixels later.
		Bitmap small = Bitmap.createScaledBitmap(source, Math.max(1, source.getWidth() / 4),
				Math.max(1, source.getHeight() / 4), true).copy(Bitmap.Config.ARGB_8888, true);
		int w = small.getWidth(), h = small.getHeight(), radius = 2;
		int[] in = new int[w * h], out = new int[w * h];
		small.getPixels(in, 0, w, 0, 0, w, h);
		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				// A radius of 2 averages a 5x5 window; clamped coordinates repeat the edge pixels,
				// so n is always 25.
				for (int dy = -radius; dy <= radius; dy++)
				{
					for (int dx = -radius; dx <= radius; dx++)
					{
						int px = Math.min(w - 1, Math.max(0, x + dx)), py = Math.min(h - 1, Math.max(0, y + dy));
						int c = in[py * w + px];
						a += c >>> 24;
						r += (c >> 16) & 0xff;
						g += (c >> 8) & 0xff;
						b += c & 0xff;
						n++;
					}
				}
				// Integer averages of 0 to 255 per channel fit their own byte, so the shifts do
				// not overlap.
				out[y * w + x] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
			}
		}
		small.setPixels(out, 0, w, 0, 0, w, h);
		return small;
	}
}
