/*
 * Holds a text string together with a size, balloon and pointer type codes and an orientation flag
 * as a Serializable value; TYPE_NODECIDED (-1) marks a type code not chosen yet.
 */
package jp.co.vellato.android.mangagenerator.widget;

import java.io.Serializable;

public class TextData implements Serializable{
	public static final int ORIENTATION_VERTICAL = 0;
	public static final int ORIENTATION_HOLIZONTAL = 1;
	public static final int TYPE_NODECIDED = -1;
	private static final long serialVersionUID = -7897276750453325940L;
	/**
	 * Static, so every instance shares one size: any constructor or setTextSize call changes
	 * getTextSize for all instances, and Java serialization does not store it.
	 */
	private static float mTextSize = 0;
	private String mText;
	private int mBalloonType = TYPE_NODECIDED;
	private int mPointerType = TYPE_NODECIDED;
	private int mTextOrientation = ORIENTATION_VERTICAL;
	public TextData (String text, float textSize , int balloonType, int pointerType, int mTextOrientation){
		mText = text;
		mTextSize = textSize;
		mBalloonType = balloonType;
		mPointerType = pointerType;
		this.mTextOrientation = mTextOrientation;
	}
	
	public TextData (){
		// Orientation is passed as TYPE_NODECIDED, so an instance made here reports -1 from
		// getTextOrientation, not ORIENTATION_VERTICAL.
		this ("", 0, TYPE_NODECIDED, TYPE_NODECIDED ,TYPE_NODECIDED);
	}
	
	public TextData (String text, float textSize){
		this (text, textSize, TYPE_NODECIDED, TYPE_NODECIDED ,TYPE_NODECIDED);
	}
	
	public String getText (){
		return mText;
	}
	
	public float getTextSize (){
		return mTextSize;
	}
	
	public int getBalloonBaseType(){
		return mBalloonType;
	}
	
	public int getBalloonPointerType(){
		return mPointerType;
	}
	
	public int getTextOrientation(){
		return mTextOrientation;
	}
	
	public void setText (String text){
		mText = text;
	}
	
	public void setTextSize (float textSize){
		mTextSize = textSize;
	}
	
	/**
	 * A -1 argument leaves that field as it was; e.g. (2, -1) changes the balloon type and keeps
	 * the pointer type.
	 */
	public void setBalloonBaseType (int balloonType, int pointerType){
		if (balloonType != TYPE_NODECIDED)mBalloonType = balloonType;
		if (pointerType != TYPE_NODECIDED) mPointerType = pointerType;
	}
	
	public void setTextOrientation (int textOrientation){
		mTextOrientation = textOrientation;
	}
	
	public void clearData (){
		mText = "";
		// Chained assignment sets all three codes to -1; the shared text size is left unchanged.
		mBalloonType = 
		mPointerType = 
		mTextOrientation = TYPE_NODECIDED;
	}
}
