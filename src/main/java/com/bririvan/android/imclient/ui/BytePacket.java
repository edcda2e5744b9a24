/*
 * Plain holder with package-visible fields; the getters return the live header and stroke list,
 * not copies.
 */
package com.bririvan.android.imclient.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * One whiteboard packet: its main header and the strokes it carries.
 */
class BytePacket {

	MainHeader pMainHeader = new MainHeader();
	List<Stroke> pStroke = new ArrayList<Stroke>();

	public MainHeader getMainHeader() {
		return pMainHeader;
	}

	public List<Stroke> getStroke() {
		return pStroke;
	}
}
