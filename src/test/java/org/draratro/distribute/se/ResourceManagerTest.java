/*
 * After run loads the resources, a known key yields its English text and an unknown key returns
 * its own name in brackets.
 */
package org.draratro.distribute.se;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResourceManagerTest {

	@Test
	public void getStringTranslatesKnownKeysAndMarksMissingOnes() {
		new ResourceManager().run();
		assertEquals("Remote Worker Node", ResourceManager.getString("title"));
		assertEquals("[noSuchKey]", ResourceManager.getString("noSuchKey"));
	}
}
