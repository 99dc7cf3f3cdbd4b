package com.quavevex.managers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.quavevex.R;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.PhoneUtils;
import com.quavevex.utils.SDK4Utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BrandManager {

	private static final String TAG = "BrandManager";
	private static final String BRAND_FILE_NAME = "WS_BRANDING_FILE";

	/**
	 * Tell the caller that this image is to be used as background with dark
	 * color
	 */
	public static final int BANNER_WHITE_BG = 1;

	/**
	 * Tell the caller that this image is to be used as background with light
	 * color
	 */
	public static final int BANNER_BLACK_BG = 2;

	/**
	 * Tell the caller that this image is to be used as splash for bottom left
	 */
	public static final int SPLASH_BOTTOM_LEFT = 3;

	/**
	 * Tell the caller that this image is to be use as bottom for enter pin
	 * screen
	 */
	public static final int ENTER_PIN_BOTTOM = 4;

	private static final String BANNER_WHITE_BG_STRING = "banner_white_bg";
	private static final String BANNER_BLACK_BG_STRING = "banner_black_bg";
	private static final String SPLASH_BOTTOM_LEFT_STRING = "splash_bottom_left";
	private static final String ENTER_PIN_BOTTOM_STRING = "enter_pin_bottom";

	public static boolean isBrandingFilesExists(Context context) {
		DebugUtils.DebugLog(TAG, "Checking if branding images exist or not");
		FileInputStream fis;
		try {
			fis = context.openFileInput(BRAND_FILE_NAME);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			DebugUtils.DebugLog(TAG, "Branding file does not exist");
			return false;
		}
		try {
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		DebugUtils.DebugLog(TAG, "Branding file has already existed");
		return true;
	}

	/**
	 * This method is to save branding images to internal storage
	 * 
	 * @param context
	 */
	public static void saveBrandingImages(Context context) {
		FileOutputStream anotherFos;
		try {
			anotherFos = context.openFileOutput(BRAND_FILE_NAME,
					Context.MODE_PRIVATE);
			anotherFos.write(BRAND_FILE_NAME.getBytes());
			anotherFos.close();
			DebugUtils.DebugLog(TAG, "Branding file file saved");

			// Save all images branding
			saveBrandingImages(context, BANNER_WHITE_BG_STRING,
					R.drawable.ws_banner_white_bg);

			saveBrandingImages(context, BANNER_BLACK_BG_STRING,
					R.drawable.ws_banner_black_bg);

			saveBrandingImages(context, SPLASH_BOTTOM_LEFT_STRING,
					R.drawable.ws_splash_bottom_left);
			
			saveBrandingImages(context, ENTER_PIN_BOTTOM_STRING,
					R.drawable.ws_enter_pin_bottom);
			DebugUtils.DebugLog(TAG, "All branding files are saved !");

		} catch (IOException e) {
			DebugUtils.DebugLog(TAG, "Fail to save branding files");
			DebugUtils.DebugLog(TAG, e.getMessage());
			e.printStackTrace();
		}
	}

	private static void saveBrandingImages(Context context,
			String imageFileName, int imageID) throws IOException {
		Bitmap bitMap = BitmapFactory.decodeResource(context.getResources(),
				imageID);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitMap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		
		DebugUtils.DebugLog(TAG,
				"At saving state, width = " + bitMap.getWidth() + " height = "
						+ bitMap.getHeight());
		FileOutputStream anotherFos = context.openFileOutput(imageFileName,
				Context.MODE_PRIVATE);
		try {
			anotherFos.write(baos.toByteArray());
		} finally {
			anotherFos.close();
		}
	}

	/**
	 * Return Drawable depends on image name. If file not exisited, null will be
	 * returned
	 * 
	 * @param imageName
	 * @return Drawable
	 */
	private static Drawable getDrawable(Context context, String imageName) {
		Drawable drawable = null;
		Bitmap bitmap = BitmapFactory.decodeFile(context
				.getFileStreamPath(imageName)
				.getAbsolutePath());
		
		if (PhoneUtils.getSDKVersion(context) > 3) {
			if (bitmap != null)
				drawable = SDK4Utils.getBitmapDrawable(context.getResources(), bitmap);
		} else {
			if (bitmap != null)
				drawable = new BitmapDrawable(bitmap);
		}
		
		return drawable;
	}

	/**
	 * Return Drawable depends on image name. If file not exisited, null will be
	 * returned
	 * 
	 * @param context
	 * @return
	 */
	public static Drawable getDrawable(Context context, int imageID) {
		String imageName = "";

		switch (imageID) {
		case BANNER_WHITE_BG:
			imageName = BANNER_WHITE_BG_STRING;
			break;

		case BANNER_BLACK_BG:
			imageName = BANNER_BLACK_BG_STRING;
			break;

		case SPLASH_BOTTOM_LEFT:
			imageName = SPLASH_BOTTOM_LEFT_STRING;
			break;
		case ENTER_PIN_BOTTOM:
			imageName = ENTER_PIN_BOTTOM_STRING;
			break;
		}

		if (imageName.length() == 0)
			return null;
		return getDrawable(context, imageName);
	}

	/**
	 * This method is to set drawable of imageview in accordance to it ID
	 * 
	 * @param activity
	 * @param imageViewIDs
	 * @param imageIDs
	 */
	public static void setDrawable(Activity activity, int[] imageViewIDs,
			int[] imageIDs) {
		Context context = activity.getApplicationContext();
		if (isBrandingFilesExists(context)) {
			// Get image name string
			for (int i = 0; i < imageIDs.length; i++) {
				String imageName = "";
				switch (imageIDs[i]) {
				case BANNER_WHITE_BG:
					imageName = BANNER_WHITE_BG_STRING;
					break;

				case BANNER_BLACK_BG:
					imageName = BANNER_BLACK_BG_STRING;
					break;

				case ENTER_PIN_BOTTOM:
					imageName = ENTER_PIN_BOTTOM_STRING;
					break;
				case SPLASH_BOTTOM_LEFT:
					imageName = SPLASH_BOTTOM_LEFT_STRING;
					break;
				}
				if (imageName.length() != 0) {
					DebugUtils.DebugLog(TAG, "Image name = " + imageName);
					ImageView imageView = (ImageView) activity
							.findViewById(imageViewIDs[i]);
					Drawable drawable = getDrawable(context, imageName);
					if (drawable == null)
						continue;
					else {
						imageView.setImageDrawable(drawable);
					}
				}
			}
		}
	}

	/**
	 * This method is to set drawable of image view of included layout with
	 * include layout ID and image view ID included
	 * 
	 * @param activity
	 * @param includeViewID
	 * @param imageViewIDs
	 * @param imageIDs
	 */
	public static void setDrawable(Activity activity, int includeViewID,
			int[] imageViewIDs, int[] imageIDs) {
		Context context = activity.getApplicationContext();
		if (isBrandingFilesExists(context)) {
			View view = activity.findViewById(includeViewID);
			DebugUtils.DebugLog(TAG, "View = " + view);
			for (int i = 0; i < imageIDs.length; i++) {
				String imageName = "";
				switch (imageIDs[i]) {
				case BANNER_WHITE_BG:
					imageName = BANNER_WHITE_BG_STRING;
					break;

				case BANNER_BLACK_BG:
					imageName = BANNER_BLACK_BG_STRING;
					break;

				case SPLASH_BOTTOM_LEFT:
					imageName = SPLASH_BOTTOM_LEFT_STRING;
					break;
				case ENTER_PIN_BOTTOM:
					imageName = ENTER_PIN_BOTTOM_STRING;
					break;
				}
				if (imageName.length() != 0) {
					DebugUtils.DebugLog(TAG, "Image name = " + imageName);
					ImageView imageView = (ImageView) view
							.findViewById(imageViewIDs[i]);
					Drawable drawable = getDrawable(context,
							imageName);
					if (drawable != null)
						imageView.setImageDrawable(drawable);
				}
			}
		}
	}
}
