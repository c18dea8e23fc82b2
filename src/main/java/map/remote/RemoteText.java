/*
 * Text label drawn at a map position: its string, typeface, font and background colours, size,
 * rotation, alpha, offset, visibility and attached object, with a draw call onto an Android
 * Canvas. No method declares RemoteException.
 */
package map.remote;

import android.graphics.Canvas;
import android.graphics.Typeface;

import com.amap.api.maps2d.model.LatLng;

public interface RemoteText {
	LatLng getPosition();

	void setPosition(LatLng position);

	void setObject(Object obj);

	Object getObject();

	void setText(String text);

	String getText();

	void setTypeface(Typeface typeface);

	Typeface getTypeface();

	void setBackgroundColor(int argb);

	int getBackgroundColor();

	void setFontColor(int argb);

	int getFontColor();

	/**
	 * getStrokeColor and getZIndex have no setters in this contract.
	 */
	int getStrokeColor();

	void setFontSize(int fontSize);

	int getFontSize();

	void setRotate(float rotate);

	float getRotate();

	void setAlpha(float alpha);

	float getAlpha();

	int getZIndex();

	void setVisible(boolean visible);

	boolean isVisible();

	void setOffset(int offsetX, int offsetY);

	void draw(Canvas canvas);

	void remove();
}
