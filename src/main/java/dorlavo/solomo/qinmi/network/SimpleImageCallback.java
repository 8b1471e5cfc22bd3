/*
 * Reads an image response fully into memory, decodes it into a Bitmap downsampled by pixel count,
 * and hands it to onImageDownloaded. A failed decode reports -1 and a stream or entity error
 * reports 0 through onError. handle is final, so subclasses only ever receive the finished Bitmap.
 */
package dorlavo.solomo.qinmi.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;

public abstract class SimpleImageCallback extends SimpleHttpCallback {

	public SimpleImageCallback(Context context, String url) {
		super(context, url);
	}

	@Override
	public final void handle(HttpResponse res) {
		byte[] data;
		try {
			Log.e("SimpleImageCallback", "handle");
			InputStream inStream = res.getEntity().getContent();
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024 * 4];
			int byteread;
			try {
				while ((byteread = inStream.read(buffer)) != -1) {
					outStream.write(buffer, 0, byteread);
				}
			} finally {
				inStream.close();
			}
			data = outStream.toByteArray();
			outStream.close();
			
			Bitmap bitmap;
			BitmapFactory.Options options = new BitmapFactory.Options();
			// This pass only fills outWidth and outHeight and returns no bitmap; the same byte
			// array is decoded again below.
			options.inJustDecodeBounds = true;
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

			// 按图片像素数选择采样率,减少大图的内存占用
			Log.e("SimpleImageCallback","handle options.outHeight = " + options.outHeight + " options.outWidth = " +options.outWidth);
			int value = 1;
			// Example: 2000x1500 is 3,000,000 pixels, above 1600*1600 = 2,560,000, so each side is
			// decoded at 1/8, about 250x187.
			if(options.outHeight * options.outWidth > 1600 * 1600) {
				value = 8;
			}else if(options.outHeight * options.outWidth > 1080 * 1080){
				value = 4;
			}else if(options.outHeight * options.outWidth > 720 * 720){
				value = 2;
			}
			options.inSampleSize = value;
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

			// The full decode returns null when the bytes are not a decodable image, such as an
			// empty body.
			if (bitmap == null) {
				onError(-1);
				return;
			}
			onImageDownloaded(bitmap);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			onError(0);
			return;
		} catch (IOException e) {
			e.printStackTrace();
			onError(0);
			return;
		}
		
	}

	public abstract void onImageDownloaded(Bitmap bitmap);

}
