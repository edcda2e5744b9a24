package com.bririvan.android.imclient;

import com.bririvan.android.imclient.utility.Log;
import com.bririvan.android.imclient.utility.Utility;
import com.bririvan.android.imclient.xmpp.Chat;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class is used to store and compile incoming sharing packets of 
 * each document. Each packet is decoded (main header) and stored inside
 * an arrayList. When the compile() is called , it checks for completeness
 * of data.. if complete the "sequence number" field of each packet is used 
 * to sort or order them in the right order, the joined content is stored
 * in the database and a notification is shown. If data is 
 * incomplete the thread is removed.
 */

public class ShareReceiver extends Thread{
	/**
	 * Flag value compared against the fourth header byte of each packet: 1 means this packet ends
	 * the document, 0 or any other value means more are expected.
	 */
	private static final int C_BIT_SET = 1;
	private static final int DATA_INCOMPLETE = 100;
	private static final int DATA_COMPLETE = 101;
	/**
	 * Milliseconds run() waits for the next packet before giving up on the document.
	 */
	private static final int WAIT_TIMER = 2000;
	private static final String LOG_TAG = "ShareReceiverThread";
	
	private String docName;
	// Written by the network thread in addPacket while this thread reads it.
	private CopyOnWriteArrayList<Packet> mPackets = new CopyOnWriteArrayList<Packet>();
	private MessageListener parent;//this is the messageListener instance
	

	public ShareReceiver(String docName, MessageListener parent) {
		super();
		this.docName = docName;
		this.parent = parent;
	}

	/**
	 * Requires at least one packet to be added before start(), since the loop reads the last list
	 * entry. An interrupt from addPacket() wakes the wait so the new last packet is rechecked. A
	 * 2000 ms silence removes the thread.
	 */
	@Override
	public void run() {
		Log.v(LOG_TAG, "in run() method..");
		
		while(true){
			// The most recently added packet decides the next step, not the one with the highest
			// sequence number.
			Packet lastPacket = mPackets.get(mPackets.size() - 1);
			if(lastPacket.continuityBit != C_BIT_SET){
				synchronized (this) {
					try {
						this.wait(WAIT_TIMER);
						
						//This code gets executed if no interrupt occurs until WAIT_TIMER
						Log.v(LOG_TAG, "wait over.. removing thread..");
						parent.removeThread(this);
						
						break;						
					} catch (InterruptedException e) {
						Log.v(LOG_TAG,"interrupted exception...");
					}
				}
			}
			else if(lastPacket.continuityBit == C_BIT_SET){				
				Log.v(LOG_TAG, "cBit set... compiling");
				// Sequence numbers start at 0, so a closing packet numbered 4 means 5 packets in
				// total.
				compile(lastPacket.sequenceNumber+1);
				
				break;
			}
		}
	}

	public String getDocName() {
		return docName;
	}

	synchronized public void addPacket(Chat chat){
		Packet packet = new Packet(chat);
		packet.decodeMainHeader();
		mPackets.add(packet);
		Log.v(LOG_TAG,"packet added and decoded");
		
		Log.v(LOG_TAG,"clling notifAll()..");
		// Wakes run() out of its timed wait so it looks at the packet just added.
		interrupt();
	}
	

	/**
	 * Nothing is stored when a sequence number is missing. The thread is only removed.
	 */
	public void compile(int totalPackets){
		int result = checkCompleteness(totalPackets);
		if(result == DATA_INCOMPLETE){
			Log.v(LOG_TAG,"data incomplete");
			parent.removeThread(this);
			return;
		}
		else if(result == DATA_COMPLETE){
			Log.v(LOG_TAG,"data complete");
			sortPackets();
			Log.v(LOG_TAG,"sorting done..");
		}
			
		String hexString = buildCompleteHexString();
		onComplete(hexString);
	}

	/**
	 * Duplicates count once. Numbers at or above totalPackets are not checked, and totalPackets of
	 * 0 always counts as complete.
	 */
	public int checkCompleteness(int totalPackets) {
		Log.v(LOG_TAG,"total packets:" + totalPackets);
		//every sequence number from 0 to totalPackets - 1 must be present
		boolean flag;
		for(int i = 0; i < totalPackets; i++ ){
			flag = false;
			for(Packet p : mPackets) {
				if(p.sequenceNumber == i){
					flag = true;
					break;
				}
			}
			
			if(!flag)
				return DATA_INCOMPLETE;
		}
		return DATA_COMPLETE;
	}
	
	/**
	 * Every entry takes part, duplicates included. The pass stops early once no swap occurs.
	 */
	public void sortPackets(){
		// Bubble sort
        for (int i = 0; i < mPackets.size() - 1; i++) 
        {
        	boolean flag = false;
            for (int j = 0; j < mPackets.size() - i - 1; j++) 
            {
                if (mPackets.get(j).sequenceNumber >  mPackets.get(j + 1).sequenceNumber) 
                {
                    Packet temp = mPackets.get(j);
                    mPackets.set(j , mPackets.get(j + 1));
                    mPackets.set(j + 1 , temp);
                    flag = true;
                }
            }
            if(!flag)
            	break;
        }
 
	}

	/**
	 * Joins each packet's full content, header included, in list order, so sorting must run first.
	 * Each sequence number from 0 is taken once; duplicates and numbers past a gap are skipped.
	 */
	public String buildCompleteHexString(){
		String hexString = "";
		Log.v(LOG_TAG,"building hexString..");
		int next = 0;
		for(Packet p : mPackets){
			Log.v(LOG_TAG,"packet no" + p.sequenceNumber);
			if(p.sequenceNumber == next){
				hexString += p.chat.getContent();
				next++;
			}
		}
		
		return hexString;
	}
	
	public void onComplete(String hexString){
		// After sorting, the first entry is sequence 0, and its chat supplies the stored message's
		// details.
		parent.insertMessageIntoDatabase(mPackets.get(0).chat, hexString);
				
		IMClientNotificationManager mNotification = IMClientNotificationManager.getInstance();
		// Show a status bar notification
		mNotification.showNotification();
		//remove this thread from the parent
		parent.removeThread(this);
	}

	private class Packet{
		private Chat chat;
		private short pageNum;
		private short sequenceNumber;
		private short continuityBit;

		public Packet(Chat chat) {
			super();
			this.chat = chat;
		}
		
		/**
		 * Byte 0 is read unsigned (0 to 255, or -1 if empty) and bytes 1 to 2 as a big-endian
		 * signed short. Content shorter than 3 bytes throws EOFException here, leaving sequence
		 * number and continuity bit at 0.
		 */
		public void decodeMainHeader()
		{
			byte []byteArray = Utility.hexStringToBytes(this.chat.getContent());			
		    ByteArrayInputStream bis = new ByteArrayInputStream(byteArray);
		    DataInputStream dis = new DataInputStream(bis);
		    try {
		    	//0 is page no
				pageNum = (short) dis.read();				
				//1-2 is sequence number
				sequenceNumber = dis.readShort();
				//3 is continuity bit
				continuityBit = (short) dis.read();				
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		
	}

}
