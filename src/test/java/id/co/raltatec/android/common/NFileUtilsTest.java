/*
 * Exercises NFileUtils on internal files and on an external directory, writing with its save
 * methods and reading back with its loaders. It also checks NResUtils lookups against the
 * generated R class.
 */
package id.co.raltatec.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import id.co.raltatec.android.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NFileUtilsTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	@Test
	public void filterMatchesWholeNamesOnly() throws Exception {
		NFileUtils.SaveToInternalStorage(mContext, "log", "a", false);
		NFileUtils.SaveToInternalStorage(mContext, "log.12", "b", false);

		// The pattern must match a whole name, so "log" finds only the file log and not log.12.
		assertEquals(1, NFileUtils.FilterFiles(mContext, "log", null).length);
		assertEquals("log.12", NFileUtils.FilterFiles(mContext, "log[\\.][0-9]+", null)[0].getName());
		assertEquals(0, NFileUtils.FilterFiles(mContext, "nothing", null).length);
	}

	@Test
	public void internalFilesAppendAndMissingOnesReadAsNothing() throws Exception {
		// The last argument true appends, so the second write follows the first.
		NFileUtils.SaveToInternalStorage(mContext, "text", "ab", true);
		NFileUtils.SaveToInternalStorage(mContext, "text", "cd", true);

		assertEquals("abcd", new String(NFileUtils.LoadByteArrayFromInternal(mContext, "text")));
		// The size is in bytes, four for abcd, and a missing file has size 0 and loads as null
		// instead of throwing.
		assertEquals(4, NFileUtils.GetFileSize(mContext, "text"));
		assertEquals(0, NFileUtils.GetFileSize(mContext, "absent"));
		assertNull(NFileUtils.LoadByteArrayFromInternal(mContext, "absent"));
	}

	@Test
	public void externalFilesRoundTripAndAMissingOneIsTheEmptyLiteral() throws Exception {
		assertSame("", NFileUtils.LoadFromExternalStorage("Raltatec_SDK", "shared_acc.json"));

		// false writes the file afresh, and the load below returns exactly what was written.
		NFileUtils.SaveToExternalStorage("Raltatec_SDK", "shared_acc.json", "{\"accounts\":[]}", false);

		assertEquals("{\"accounts\":[]}", NFileUtils.LoadFromExternalStorage("Raltatec_SDK", "shared_acc.json"));
	}

	@Test
	public void resourceLookupsReadTheGeneratedR() {
		// Looked up by name in the given R class, and it must equal the compiled constant.
		int id = NResUtils.getStringId(R.class, "app_name");

		assertEquals(R.string.app_name, id);
		assertEquals("AOW", mContext.getString(id));
		// An unknown name gives 0, not an exception.
		assertEquals(0, NResUtils.getLayoutId(R.class, "no_such_layout"));
	}
}
