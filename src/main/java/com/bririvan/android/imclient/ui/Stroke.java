/*
 * Records one drawn stroke as a start point, an end point and a list of moves, each stored as ints
 * in ten-thousandths of the device width and height. The put methods scale incoming points, and
 * the get methods scale them back to pixels of the device this object was built for. setRemote
 * must be called before the put calls to change how they scale.
 */
package com.bririvan.android.imclient.ui;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// Stores the start, end and intermediate points of a stroke, scaled relative to
// the device size, so that a stroke can be serialized and redrawn on another device

class Stroke implements Serializable{
	private static final String TAG = "Stroke";
	int[] start;
	int[] end;
	List<Integer> moves;
	short numOfMoves;
	private final int mActualDeviceHeight;
	private final int mActualDeviceWidth;
	private boolean mRemote;
	private final static int DECIMAL_ADJUSTER = 10000;
	
	public Stroke(final int height, final int width) {
		start = new int[2];
		end = new int[2];
		moves = new ArrayList<Integer> ();
		numOfMoves = 0;
		mRemote = false;
		mActualDeviceHeight = height;
		mActualDeviceWidth = width;
	}
	
	public void putStart(float x, float y)	{
		if (mRemote)	{
			x = x * DECIMAL_ADJUSTER;
			y = y * DECIMAL_ADJUSTER;
		}	else	{
			// Local points are pixels, so x 540 on a 1080-wide device becomes 540*10000/1080 =
			// 5000; remote points skip the division and are taken as already relative, so 0.5 also
			// gives 5000.
			x = (x * DECIMAL_ADJUSTER)/mActualDeviceWidth;
			y = (y * DECIMAL_ADJUSTER)/mActualDeviceHeight;
		}
		start[0] = (int) x;
		start[1] = (int) y;
	}
	
	public void putEnd(float x, float y)	{
		if (mRemote)	{
			x = x * DECIMAL_ADJUSTER;
			y = y * DECIMAL_ADJUSTER;
		}	else	{
			x = (x * DECIMAL_ADJUSTER)/mActualDeviceWidth;
			y = (y * DECIMAL_ADJUSTER)/mActualDeviceHeight;
		}
		end[0] = (int) x;
		end[1] = (int) y;
	}
	
	public void putMove(float x, float y)	{
		if (mRemote)	{
			x = x * DECIMAL_ADJUSTER;
			y = y * DECIMAL_ADJUSTER;
		}	else	{
			x = (x * DECIMAL_ADJUSTER)/mActualDeviceWidth;
			y = (y * DECIMAL_ADJUSTER)/mActualDeviceHeight;
		}
		
		//add to moves list
		moves.add((int) x);
		// Moves are kept as flat x, y pairs, so the list holds twice numOfMoves entries.
		moves.add((int) y);
		
		numOfMoves ++;
	}
	
	public void setRemote(boolean remote)	{
		mRemote = remote;
	}
	
	public short getNumOfMoves()	{
		return numOfMoves;
	}
	
	public float [] getStart()	{
		float [] pStart = new float [2];
		
		// Integer math: a stored 5000 on a 720-wide device gives 5000*720/10000 = 360.
		pStart [0] = (start[0] * mActualDeviceWidth)/DECIMAL_ADJUSTER;
		pStart [1] = (start[1] * mActualDeviceHeight)/DECIMAL_ADJUSTER;
		
		return pStart;
	}
	
	public float [] getEnd()	{
		float [] pEnd = new float [2];
		
		pEnd [0] = (end[0] * mActualDeviceWidth)/DECIMAL_ADJUSTER;
		pEnd [1] = (end[1] * mActualDeviceHeight)/DECIMAL_ADJUSTER;
		
		return pEnd;
	}
	
	public List <Float> getMove()	{
		List <Float> pMove = new ArrayList<Float>();
		int i;
		
		for (i =0 ; i < moves.size(); i = i + 2)	{
			// Float division here keeps the fraction of a pixel that getStart and getEnd drop.
			pMove.add ((float) moves.get(i) * mActualDeviceWidth / (float) DECIMAL_ADJUSTER);
			pMove.add ((float) moves.get(i+1) * mActualDeviceHeight / (float) DECIMAL_ADJUSTER);
		}
		
		return pMove;		
	}
	
	public List<Integer> getIntMove()	{
		// Returns the stored list itself, in scaled ints rather than pixels.
		return moves;
	}
	
	public boolean getmRemote()	{
		return mRemote;
	}
}
