package dev.beldevo.transcribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PersonalCorrectionsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static void problem(String text, PersonalCorrections.Problem expected) {
        try {
            PersonalCorrections.parse(text);
            fail("accepted " + text);
        } catch (PersonalCorrections.InvalidCorrectionsException e) {
            assertEquals(expected, e.problem);
        }
    }

    private static String repeat(String s, int n) {
        return new String(new char[n]).replace("\0", s);
    }

    @Test
    public void parseChecksEachRule() throws Exception {
        problem("heard only", PersonalCorrections.Problem.MISSING_SEPARATOR);
        problem(" \twritten", PersonalCorrections.Problem.EMPTY_SIDE);
        problem("a\t" + repeat("x", 81), PersonalCorrections.Problem.SIDE_TOO_LONG);
        problem("a\u0007b\tc", PersonalCorrections.Problem.INVALID_CONTROL);
        problem("a\ud800\tc", PersonalCorrections.Problem.INVALID_CONTROL);
        problem("Cat\tdog\ncat\tbird", PersonalCorrections.Problem.AMBIGUOUS_SOURCE);
        // Code points count, so 80 characters outside the BMP pass.
        assertEquals(1, PersonalCorrections.parse("a\t" + repeat("\ud83d\ude00", 80)).rules.size());

        PersonalCorrections.Parsed parsed = PersonalCorrections.parse("  cat  \t  Dog \r\n\nCAT\tDog\n");
        assertEquals(1, parsed.rules.size());
        assertEquals("cat\tDog\n", parsed.storedText);
    }

    @Test
    public void atMostThirtyTwoRules() throws Exception {
        List<PersonalCorrections.Rule> rules = new ArrayList<>();
        for (int i = 0; i < 32; i++) rules.add(new PersonalCorrections.Rule("w" + i, "x"));
        assertEquals(32, PersonalCorrections.fromPairs(rules).rules.size());
        rules.add(new PersonalCorrections.Rule("w32", "x"));
        try {
            PersonalCorrections.fromPairs(rules);
            fail();
        } catch (PersonalCorrections.InvalidCorrectionsException e) {
            assertEquals(PersonalCorrections.Problem.TOO_MANY_RULES, e.problem);
        }
    }

    @Test
    public void enabledOnlyWhileReadableRulesExist() throws Exception {
        File dir = folder.getRoot();
        PersonalCorrections.setEnabled(dir, true);
        assertFalse("no rules", PersonalCorrections.reconcileEnabled(dir));
        assertFalse(new File(dir, "personal_corrections_enabled").exists());

        PersonalCorrections.writePairs(dir, Arrays.asList(new PersonalCorrections.Rule("a", "b")));
        PersonalCorrections.setEnabled(dir, true);
        assertTrue(PersonalCorrections.reconcileEnabled(dir));

        Files.write(new File(dir, "personal_corrections").toPath(), new byte[] {(byte) 0xff});
        assertFalse("unreadable", PersonalCorrections.reconcileEnabled(dir));
        try {
            PersonalCorrections.read(dir);
            fail();
        } catch (IOException expected) {
            // Malformed UTF-8 is an unreadable file.
        }
    }

    @Test
    public void applyReplacesWholeWordsOnceLongestFirst() throws Exception {
        File dir = folder.getRoot();
        PersonalCorrections.write(dir, "cat\tdog\ndog\tbird\nnew york\tNew York City\nnew\tNEW\n");
        assertEquals("the cat and concatenate", PersonalCorrections.apply(dir, "the cat and concatenate"));
        PersonalCorrections.setEnabled(dir, true);
        assertEquals("the dog, bird and concatenate in New York City, NEW",
                PersonalCorrections.apply(dir, "the Cat, dog and concatenate in new York, new"));
    }
}
