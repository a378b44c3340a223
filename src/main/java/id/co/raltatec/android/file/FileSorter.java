/*
 * Builds File comparators that sort by last-modified time or by the number after the last dot in a
 * file name, in ascending or descending order. Callers get one from the two factory methods and
 * pass it to a sort. Both factories return null for any direction other than the two constants.
 */
package id.co.raltatec.android.file;

import java.io.File;
import java.util.Comparator;

public final class FileSorter {
	
	private FileSorter() {
		
	}

	private static class BasedOnLastModifiedTimeAscending implements Comparator<File> {
		@Override
		public int compare(File aLhs, File aRhs) {
			long lhs = aLhs.lastModified();
			long rhs = aRhs.lastModified();
			// Comparing instead of subtracting keeps the sign right for any two long timestamps,
			// and equal times give 0.
			return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
		}
	}
	
	private static class BasedOnLastModifiedTimeDescending implements Comparator<File> {
		@Override
		public int compare(File aLhs, File aRhs) {			
			long lhs = aLhs.lastModified();
			long rhs = aRhs.lastModified();
			return rhs < lhs ? -1 : (rhs == lhs ? 0 : 1);
		}
	}	
	
	private static class BasedOnRotationIndexAscending implements Comparator<File> {
		@Override
		public int compare(File aLhs, File aRhs) {
			return this.extractNumber(aLhs) - this.extractNumber(aRhs);
		}
		
		/**
		 * Parses the text after the last dot, so "app.log.3" gives 3. A name with no dot is parsed
		 * whole. A name whose tail is not an integer, such as "app.log", gives 0 and sorts with
		 * index 0.
		 */
		private int extractNumber(File aFile) {
			int n = 0;
			try {
				String s = aFile.getName();
				n = Integer.parseInt(s.substring(s.lastIndexOf('.') + 1));
			}
			catch(Exception e) {}
			return n;
		}
	}	
	
	private static class BasedOnRotationIndexDescending implements Comparator<File> {
		@Override
		public int compare(File aLhs, File aRhs) {			
			return this.extractNumber(aRhs) - this.extractNumber(aLhs);
		}
		
		private int extractNumber(File aFile) {
			int n = 0;
			try {
				String s = aFile.getName();
				n = Integer.parseInt(s.substring(s.lastIndexOf('.') + 1));
			}
			catch(Exception e) {}
			return n;
		}		
	}
	
	public static final int KDirectionAsc = 1;
	public static final int KDirectionDesc = 2;

	public static Comparator<File> BasedOnLastModifiedTime(int aDirection) {
		if( aDirection == KDirectionAsc )
			return new BasedOnLastModifiedTimeAscending();
		else if( aDirection == KDirectionDesc )
			return new BasedOnLastModifiedTimeDescending();
		else
			return null;
	}
	
	public static Comparator<File> BasedOnRotationIndex(int aDirection) {
		if( aDirection == KDirectionAsc )
			return new BasedOnRotationIndexAscending();
		else if( aDirection == KDirectionDesc )
			return new BasedOnRotationIndexDescending();
		else
			return null;		
	}

}
