package app.game.engine.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.jupiter.api.Test;

import testsupport.App;

/**
 * After game over the nickname and score are submitted and the leaderboard lists them,
 * markup in a name as it is; a score that is not a number submits nothing.
 */
class SubmitScoreTest {

    @Test
    void gameOverSubmitListsTheScoreAndSkipsANonNumericOne() {
        App.start();
        // A score that is not a number submits nothing, so the leaderboard has no rows.
        assertEquals(0, submit("none").size());
        assertEquals("[1. zed: 4321]", submit("4321").toString());
        // Earlier entries stay listed. The name is shown exactly as typed, markup and entity
        // included.
        assertEquals("[1. zed: 4321, 2. a<b&amp;: 55]", submit("55", "a<b&amp;").toString());
    }

    private static List<String> submit(String score) {
        return submit(score, "zed");
    }

    /** Game over with that score, Submit, nickname OK: the leaderboard's rows. */
    private static List<String> submit(String score, String nickname) {
        // The score is stored as a string, the way the game view stores it.
        AppContext.putSetting("hs.score", score, false); // as the game view stores it
        AppContext.showView(AppContext.findView("view.gameover")); // as the game's end does
        App.await("view.gameover");
        App.keys(App.SOFT_L);
        App.await("view.enter-nickname");
        ((TextBox) App.display().getCurrent()).setString(nickname);
        App.command(Command.OK);
        App.await("view.tqp.lbimpl");
        // Only the ranked rows are kept, such as "1. zed: 4321".
        return App.texts().stream().filter(s -> s.matches("\\d+\\. .*")).collect(Collectors.toList());
    }
}
