import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecordStoreTest {

    @Test
    public void exitWritesTheSettingsAndTheNextStartReadsThem() {
        Game.start();
        // options: sound from high to off to low, then the second language
        Game.open(1);
        // From high (3) to 0, then to 1.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        // The language row, then item 1 of the list; choosing it returns to the main menu.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        // new-game screen: level 1, the other colour
        Game.open(0);
        // Level row to 1 and side row to 1; the right soft key leaves without starting.
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.SOFT_RIGHT);

        // Item 5 is exit; instance becomes null once the MIDlet has ended.
        Game.open(5);
        Game.waitFor(() -> GMIDlet.instance == null);

        // what the next start's OthelloCanvas reads first
        Assets.languageIndex = -1;
        // Values unlike the saved ones, so only reading the store can restore them; false makes
        // syncRecordStore read.
        Assets.soundFlags = 7;
        MenuScreen.levelChoice = 0;
        MenuScreen.sideChoice = 0;
        GMIDlet.canvas.syncRecordStore(false);
        assertEquals(1, Assets.languageIndex);
        assertEquals(1, Assets.soundFlags & 3);
        assertEquals(1, MenuScreen.levelChoice);
        assertEquals(1, MenuScreen.sideChoice);
    }
}
