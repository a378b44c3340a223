/*
 * Exercises the file helpers on internal storage. The rotators turn a live file into numbered
 * pages. JFileCombiner and JAsyncFileReaderTask run as tasks that answer through observer
 * callbacks on the main looper. So each task test polls for up to five seconds, idling the looper
 * every 10 ms, until the observer has recorded a result.
 */
package id.co.raltatec.android.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import id.co.raltatec.android.common.NFileUtils;
import id.co.raltatec.android.common.TError;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileHelpersTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	private void write(String aName, String aText) throws Exception {
		NFileUtils.SaveToInternalStorage(mContext, aName, aText, false);
	}

	private String[] names(String aRegex) {
		// Sorted ascending by rotation index, so page names come back as .1, .2 and so on.
		File[] files = NFileUtils.FilterFiles(mContext, aRegex, FileSorter.BasedOnRotationIndex(FileSorter.KDirectionAsc));
		String[] names = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			names[i] = files[i].getName();
		}
		return names;
	}

	@Test
	public void timeBasedRotatorRenamesToPagesAndKeepsTheNewest() throws Exception {
		// Keeps two pages, so after three rotations only the newest two remain.
		JTimeBasedFileRotator rotator = new JTimeBasedFileRotator(mContext, 2);
		// Rotating a file that does not exist answers KErrNotFound.
		assertEquals(TError.KErrNotFound, rotator.rotate("app.log"));
		for (int i = 1; i <= 3; i++) {
			write("app.log", "page" + i);
			// Each version gets a later modification time, i seconds, so the pages sort by age
			// below.
			new File(mContext.getFilesDir(), "app.log").setLastModified(i * 1000L);
			assertEquals(TError.KErrNone, rotator.rotate("app.log"));
			Thread.sleep(2);
		}
		// Rotation moves the live file away, leaving none under its name.
		assertFalse(NFileUtils.IsExist(mContext, "app.log"));
		File[] pages = NFileUtils.FilterFiles(mContext, "app[\\.]log[\\.][0-9]+", FileSorter.BasedOnLastModifiedTime(FileSorter.KDirectionAsc));
		assertEquals(2, pages.length);
		// Oldest first: page1 was dropped, and page2 and page3 remain.
		assertEquals("page2", new String(NFileUtils.LoadByteArrayFromInternal(mContext, pages[0].getName())));
		assertEquals("page3", new String(NFileUtils.LoadByteArrayFromInternal(mContext, pages[1].getName())));
	}

	@Test
	public void sequentialRotatorShiftsPagesUpToItsMaximum() throws Exception {
		// The newest page always takes .1 and older ones shift up, so with a maximum of two the
		// third rotation drops page1, leaving .1 = page3 and .2 = page2.
		JSequentialFileRotator rotator = new JSequentialFileRotator(mContext, 2);
		for (int i = 1; i <= 3; i++) {
			write("seq.log", "page" + i);
			rotator.rotate("seq.log");
		}
		assertArrayEquals(new String[] {"seq.log.1", "seq.log.2"}, names("seq[\\.]log[\\.][0-9]+"));
		assertEquals("page3", new String(NFileUtils.LoadByteArrayFromInternal(mContext, "seq.log.1")));
		assertEquals("page2", new String(NFileUtils.LoadByteArrayFromInternal(mContext, "seq.log.2")));

		// Copies with a gap in their numbers close it before they shift, and none is lost.
		write("gap.log.2", "old2");
		write("gap.log.5", "old5");
		write("gap.log", "new");
		// With room for five nothing is dropped: the old copies end at .2 and .3 after the new
		// file takes .1.
		new JSequentialFileRotator(mContext, 5).rotate("gap.log");
		assertArrayEquals(new String[] {"gap.log.1", "gap.log.2", "gap.log.3"}, names("gap[\\.]log[\\.][0-9]+"));
		assertEquals("new", new String(NFileUtils.LoadByteArrayFromInternal(mContext, "gap.log.1")));
		assertEquals("old2", new String(NFileUtils.LoadByteArrayFromInternal(mContext, "gap.log.2")));
		assertEquals("old5", new String(NFileUtils.LoadByteArrayFromInternal(mContext, "gap.log.3")));
	}

	/**
	 * Collects what the combiner reports, and a null error means it has not finished yet.
	 */
	private static class Result implements MFileCombinerObserver {
		TError error;
		byte[] combined;

		@Override
		public void onComplete(JFileCombiner aCombiner, TError aError, byte[] aCombined) {
			error = aError;
			combined = aCombined;
		}
	}

	private Result combine(String aRegex) throws Exception {
		Result result = new Result();
		// The pages are joined with | between them.
		new JFileCombiner(mContext, result, aRegex, "|").execute();
		long end = System.currentTimeMillis() + 5000;
		while (result.error == null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return result;
	}

	@Test
	public void combinerJoinsEveryMatchingFileWithTheSeparator() throws Exception {
		StringBuilder big = new StringBuilder();
		for (int i = 0; i < 700; i++) {
			big.append((char) ('a' + i % 26));
		}
		write("part.1", big.toString());
		write("part.2", "second");
		// A name without a dot and digits must not be combined.
		write("part", "not a page");

		Result result = combine("part[\\.][0-9]+");

		assertEquals(TError.KErrNone, result.error);
		// Compared as sets because the pages' order in the result is not fixed here, and the split
		// pattern escapes | since it means alternation in a regex.
		assertEquals(new HashSet<>(Arrays.asList(big.toString(), "second")),
				new HashSet<>(Arrays.asList(new String(result.combined).split("\\|"))));
	}

	@Test
	public void combinerWithNoMatchingFileReportsArgumentError() throws Exception {
		Result result = combine("none[\\.][0-9]+");

		// No match yields KErrArgument and an empty, non-null array.
		assertEquals(TError.KErrArgument, result.error);
		assertEquals(0, result.combined.length);
	}

	@Test
	public void readerReportsAMissingFile() throws Exception {
		// A one-element array lets the anonymous observer store the result it gets.
		final TError[] finished = new TError[1];
		new JAsyncFileReaderTask(mContext, new MAsyncFileReaderObserver() {
			public void onStart(JAsyncFileReaderTask aTask) {}
			public void onReading(JAsyncFileReaderTask aTask, byte[] aData, int aLength) {}
			public void onFinish(JAsyncFileReaderTask aTask, TError aResult) {
				finished[0] = aResult;
			}
		}, "missing.txt", 16).execute();
		long end = System.currentTimeMillis() + 5000;
		while (finished[0] == null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A missing file ends with KErrNotFound passed to onFinish.
		assertEquals(TError.KErrNotFound, finished[0]);
	}
}
