/*
 * Parses scenario XML into a Scenario, flattens it to one line with describe, stores it through
 * ScenarioData and parses the result again, expecting the same line. describe walks the manager's
 * class names and address, then its properties, then each agent with its class, delay and
 * parameters. A list of malformed scenarios must each throw XMLException.
 */
package jp.ixvidor.p2p.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.ixvidor.p2p.Scenario;
import jp.ixvidor.p2p.scenario.AgentInfo;
import jp.ixvidor.p2p.scenario.ManagerInfo;
import jp.ixvidor.p2p.scenario.ParameterInfo;
import jp.ixvidor.p2p.scenario.PropertyInfo;
import jp.ixvidor.util.xml.XMLException;

import org.junit.Test;

/**
 * Scenario XML read through ScenarioData, stored and read back.
 */
public class ScenarioDataTest {
    static final String MANAGER = "<manager communicatorClass='C' addressCreatorClass='A' addressDescription='127.0.0.1:5000'>";

    /**
     * Covers an escaped &amp;, a parameter with no text, and a delay attribute given for the
     * second agent only.
     */
    static final String SCENARIO = "<?xml version='1.0'?>\n<scenario>\n  " + MANAGER
            + "\n    <property name='p'>v &amp; w</property>"
            + "\n    <agent name='first' agentClass='x.First'><parameter name='peer'>second</parameter><parameter name='empty'/></agent>"
            + "\n    <agent name='second' agentClass='x.Second' delay='1500'/>\n  </manager>\n</scenario>";

    /** The scenario as one line of text. */
    static String describe(Scenario scenario) {
        ManagerInfo manager = scenario.getManagerInfo();
        List<String> text = new ArrayList<String>();
        text.add(manager.getCommunicatorClass() + " " + manager.getAddressCreatorClass() + " "
                + manager.getAddressDescription());

        for (PropertyInfo property : manager.getPropertyInfos()) {
            text.add(property.getName() + "=" + property.getValue());
        }

        for (AgentInfo agent : manager.getAgentInfos()) {
            text.add(agent.getName() + ":" + agent.getAgentClass() + "@" + agent.getDelay());

            for (ParameterInfo parameter : agent.getParameterInfos()) {
                text.add(parameter.getName() + "=" + parameter.getValue());
            }
        }

        // List.toString joins the entries as "[a, b, ...]", giving the form of the expected
        // string.
        return text.toString();
    }

    @Test
    public void readsStoresAndReadsBack() throws Exception {
        Scenario scenario = new Scenario(new ByteArrayInputStream(SCENARIO.getBytes("UTF-8")));
        // &amp; reads as &, the empty parameter as an empty string, and the first agent's missing
        // delay as 0.
        String expected = "[C A 127.0.0.1:5000, p=v & w, first:x.First@0, peer=second, empty=, second:x.Second@1500]";
        assertEquals(expected, describe(scenario));

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Stores and reads again; the same line shows nothing was lost or reordered.
        new ScenarioData(scenario).store(output);
        assertEquals(expected, describe(new Scenario(new ByteArrayInputStream(output.toByteArray()))));
    }

    @Test
    public void brokenScenariosFail() throws Exception {
        // In turn: an agent missing agentClass, a manager with a property but no agent, an
        // unclosed manager, a misspelled property element, and a bare manager with no scenario
        // root.
        String[] broken = {
                SCENARIO.replace("agentClass='x.Second'", ""),
                "<scenario>" + MANAGER + "<property name='p'>v</property></manager></scenario>",
                SCENARIO.replace("</manager>", ""),
                SCENARIO.replace("<property", "<proprety").replace("</property>", "</proprety>"),
                "<manager/>" };

        for (String xml : broken) {
            try {
                new Scenario(new ByteArrayInputStream(xml.getBytes("UTF-8")));
                fail("read: " + xml);
            } catch (XMLException ex) {
                // expected
            }
        }
    }
}
