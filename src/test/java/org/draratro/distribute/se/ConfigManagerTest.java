/*
 * Checks that ConfigManager.getFileForPath maps "/" and paths that leave and re-enter the share
 * onto the canonical share folder, and that it throws SecurityException for paths resolving
 * outside it.
 */
package org.draratro.distribute.se;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;

public class ConfigManagerTest {

	@Test
	public void getFileForPathKeepsTasksInsideTheShare() throws Exception {
		File share = new File(ConfigManager.getString("nodePath")).getCanonicalFile();
		assertEquals(share, new File(ConfigManager.getFileForPath("/").getCanonicalPath()));
		assertEquals(new File(share, "a/b.txt"), ConfigManager.getFileForPath("a/../a/b.txt").getCanonicalFile());
		// The last case names a sibling folder whose name begins with the share's name, which a
		// bare prefix comparison would accept.
		for (String outside : new String[] { "..", "a/../../x", "../" + share.getName() + "2/x" }) {
			try {
				ConfigManager.getFileForPath(outside);
				fail(outside);
			} catch (SecurityException expected) {
				// outside the share
			}
		}
	}
}
