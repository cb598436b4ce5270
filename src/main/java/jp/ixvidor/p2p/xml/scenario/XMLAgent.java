/*
 * Wraps an agent element: it reads and writes the name, agentClass and delay attributes and
 * gathers XMLParameter children. The string getters turn an empty attribute into null, so validate
 * rejects a blank name or class the same way as a missing one. Delay is stored as decimal text and
 * read back as a long, falling back to 0.
 */
package jp.ixvidor.p2p.xml.scenario;

import java.util.ArrayList;

import jp.ixvidor.util.xml.XMLException;
import jp.ixvidor.util.xml.XMLObject;

/**
 * エージェントを表す XML オブジェクトのクラス。
 */
public class XMLAgent extends XMLObject
{
	public static final String ATTR_KEY_AGENT_NAME = "name";

	public static final String ATTR_KEY_AGENT_CLASS = "agentClass";

	public static final String ATTR_KEY_DELAY = "delay";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void validate() throws XMLException
	{
		// Name is checked before agentClass, so when both are missing the exception reports only
		// name.
		if (getAgentName() == null) throw new XMLException("agent needs an attribute: name");
		if (getAgentClass() == null) throw new XMLException("agent needs an attribute: agentClass");
	}

	/**
	 * エージェント名を取得する。
	 * 
	 * @return エージェント名（null は未設定）。
	 */
	public String getAgentName()
	{
		String name = getAttribute(ATTR_KEY_AGENT_NAME);
		// An empty string is treated like an absent attribute, so both give null and fail
		// validate.
		return ((name != null) && (name.length() > 0)) ? name : null;
	}

	/**
	 * エージェント名を設定する。
	 * 
	 * @param agentName
	 *            エージェント名。
	 */
	public void setAgentName(String agentName)
	{
		setAttribute(ATTR_KEY_AGENT_NAME, agentName);
	}

	/**
	 * エージェントクラスを取得する。
	 * 
	 * @return エージェントクラス（null は未設定）。
	 */
	public String getAgentClass()
	{
		String agentClass = getAttribute(ATTR_KEY_AGENT_CLASS);
		return ((agentClass != null) && (agentClass.length() > 0)) ? agentClass : null;
	}

	/**
	 * エージェントクラスを設定する。
	 * 
	 * @param agentClass
	 *            エージェントクラス。
	 */
	public void setAgentClass(String agentClass)
	{
		setAttribute(ATTR_KEY_AGENT_CLASS, agentClass);
	}

	/**
	 * 遅延時間を取得する。
	 * 
	 * @return 遅延時間。
	 */
	public long getDelay()
	{
		String delay = getAttribute(ATTR_KEY_DELAY);

		// An absent or empty delay counts as no delay.
		if ((delay == null) || (delay.length() == 0)) {
			return 0;
		}

		try {
			return Long.parseLong(delay);
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	/**
	 * 遅延時間を設定する。
	 * 
	 * @param delay
	 *            遅延時間。
	 */
	public void setDelay(long delay)
	{
		// No range check: setDelay(-5) stores "-5", and getDelay parses it back to -5.
		setAttribute(ATTR_KEY_DELAY, Long.toString(delay));
	}

	/**
	 * パラメータエレメントのリストを取得する。
	 * 
	 * @return パラメータエレメントのリスト。
	 */
	public ArrayList<XMLParameter> getParameters()
	{
		// A new list is built on each call in getChildren order, so adding to it does not change
		// this element's children.
		ArrayList<XMLParameter> result = new ArrayList<XMLParameter>();

		for (XMLObject child : getChildren()) {
			if (child instanceof XMLParameter) {
				result.add((XMLParameter) child);
			}
		}

		return result;
	}

	/**
	 * パラメータエレメントを追加する。
	 * 
	 * @param parameter
	 *            パラメータエレメント。
	 */
	public void addParameter(XMLParameter parameter)
	{
		addChild(parameter);
	}

	/**
	 * パラメータエレメントをすべてクリアする。
	 */
	public void clearParameters()
	{
		// clearChildren is called with no type filter, unlike the filtered read in getParameters.
		clearChildren();
	}

}
