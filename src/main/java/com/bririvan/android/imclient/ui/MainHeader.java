/*
 * Keeps four header values as shorts, each with an int setter that narrows the value and a getter
 * that returns the stored short.
 */
package com.bririvan.android.imclient.ui;

/**
 * Holds header fields, each stored as a short.
 */


class MainHeader {

	short pageNum, sequenceNumber, continuityBit, noOfStrokes, reserved;

	public void setPageNum(final int num){
		// The cast keeps only the low 16 bits, so 40000 is stored as -25536; the other setters
		// narrow in the same way.
		pageNum = (short)num;
	}

	public void setSequenceNumber(final int num){
		sequenceNumber = (short)num;
	}

	public void setContinuityBit(final int num){
		continuityBit = (short)num;
	}

	public void setNoOfStrokes(final int num){
		noOfStrokes = (short)num;
	}

	public short getPageNum(){
		return pageNum;
	}

	public short getSequenceNumber(){
		return sequenceNumber;
	}

	public short getContinuityBit(){
		return continuityBit;
	}

	public short getNoOfStrokes(){
		return noOfStrokes;
	}
}
