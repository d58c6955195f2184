/*
 * Starts the MIDlet to its main menu and checks its six items' string offsets and the labels read
 * from them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartIT extends GameHarness {
	@Test
	public void startReachesMainMenuWithItsLabels() throws Exception {
		startToMenu();
		assertEquals(6, game.menuItemCount);
		int[] items = new int[6];
		System.arraycopy(game.menuItems, 0, items, 0, 6);
		assertArrayEquals(new int[] { 0, 16, 29, 73, 1605, 124 }, items);
		String[] labels = { "INSULT ME", "TRAINING", "GAMES", "SOUND MED", "HELP", "EXIT" };
		for (int i = 0; i < 6; i++) {
			// text drops each entry's last byte before comparing.
			assertEquals(labels[i], text(game.readString(items[i])));
		}
	}
}
