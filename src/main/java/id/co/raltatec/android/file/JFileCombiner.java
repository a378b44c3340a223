/*
 * Joins the contents of every internal-storage file whose name matches a pattern into one byte
 * array, with the separator placed between files. That array goes to the observer's onComplete
 * together with the traveller's final error. Bytes are collected into a list as chunks arrive and
 * copied into an array once the traveller finishes.
 */
package id.co.raltatec.android.file;

import android.content.Context;

import id.co.raltatec.android.common.TError;

import java.util.ArrayList;
import java.util.List;

public class JFileCombiner {
	
	private static final String	KTag = "JFileCombiner";
	
	private JFilesTraveller iTraveller;		
	private MFileCombinerObserver iObserver;
	private List<Byte> iByteList;

	public JFileCombiner(Context aContext,
			MFileCombinerObserver aObserver,
			String aRegPattern,
			String aSeparator) {
		this.iTraveller = new JFilesTraveller(aContext, new MFilesTravellerObserver() {
			
			@Override
			public void onStart(JFilesTraveller aTraveller) {
				// The list is recreated on each start, so a repeated execute carries no bytes
				// over. When no files match, the observer still gets onComplete with an empty
				// array.
				iByteList = new ArrayList<Byte>();
			}
						
			@Override
			public void onTravelling(JFilesTraveller aTraveller, int aIndexOfFile, byte[] aData, int aLength) {
				for(int i = 0; i < aLength; i++) {
					// Only the first aLength bytes are valid, because the reader reuses its buffer
					// for every chunk.
					iByteList.add(aData[i]);
				}
			}
			
			@Override
			public void onFinish(JFilesTraveller aTraveller, TError aError) {
				byte[] ba = new byte[iByteList.size()];
				for(int i = 0; i < ba.length; i++) {
					ba[i] = iByteList.get(i);
				}
				if(iObserver != null) {
					iObserver.onComplete(JFileCombiner.this, aError, ba);
				} // end of if				
			}

		}, aRegPattern, aSeparator);
		// The observer is set after the traveller is built, which works because the callbacks read
		// it only once execute has been called.
		this.iObserver = aObserver;
	}
	
	public void execute() {
		this.iTraveller.execute();
	}

}
