/*
 * Parses command lines with a Parser built on the definition that Configurator loads from the
 * BootstrapArgument.xml resource, checking parameters, options, integer options and flags.
 * Malformed command lines must throw ArgumentException, either from parse or from reading a value.
 */
package jp.ixvidor.util.argument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Parser on Bootstrap's own argument definition.
 */
public class ParserTest {
    static Configurator configurator() throws Exception {
        return new Configurator(ParserTest.class.getClassLoader().getResourceAsStream("jp/ixvidor/p2p/BootstrapArgument.xml"));
    }

    static Argument parse(String... argv) throws Exception {
        return new Parser(configurator()).parse(argv);
    }

    @Test
    public void readsParametersOptionsAndFlags() throws Exception {
        // -s is the short form of scenario, --verbose takes an integer, -h sets help, and
        // agents.jar fills the archive parameter.
        Argument argument = parse("-s", "s.xml", "agents.jar", "--verbose", "3", "-h");
        assertEquals("agents.jar", argument.getParameter("archive"));
        assertEquals("s.xml", argument.getOption("scenario"));
        assertEquals(3, argument.getOptionInt("verbose", 1));
        assertTrue(argument.isFlag("help"));

        // With no arguments, getParameter and getOption return null, getOptionInt returns the
        // given default of 1, and isFlag returns false.
        Argument empty = parse();
        assertNull(empty.getParameter("archive"));
        assertNull(empty.getOption("log"));
        assertEquals(1, empty.getOptionInt("verbose", 1));
        assertFalse(empty.isFlag("help"));
    }

    @Test
    public void rejectsWhatTheDefinitionLacks() throws Exception {
        // In turn: a misspelled long option, an unknown short option, an option with no value, and
        // a second archive.
        String[][] wrong = { { "--scenari", "s.xml" }, { "-x" }, { "a.jar", "-s" }, { "a.jar", "b.jar" } };

        for (String[] argv : wrong) {
            try {
                parse(argv);
                fail(String.join(" ", argv));
            } catch (ArgumentException ex) {
                // expected
            }
        }

        try {
            // "-v x" is parsed without error; only getOptionInt throws, since x is not an integer.
            parse("-v", "x").getOptionInt("verbose", 1);
            fail("-v x");
        } catch (ArgumentException ex) {
            // expected
        }
    }
}
