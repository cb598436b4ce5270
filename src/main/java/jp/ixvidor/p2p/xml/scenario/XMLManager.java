/*
 * Models a manager element with three required string attributes and two kinds of children,
 * XMLProperty and XMLAgent. Every add and clear method takes both lists, empties the children,
 * then re-adds properties first and agents after. As a result properties always stay ahead of
 * agents, and a child of any other type does not survive these rebuilds. validate needs at least
 * one agent and all three attributes.
 */
package jp.ixvidor.p2p.xml.scenario;

import java.util.ArrayList;

import jp.ixvidor.util.xml.XMLException;
import jp.ixvidor.util.xml.XMLObject;

/**
 * マネージャを表す XML オブジェクトのクラス。
 */
public class XMLManager extends XMLObject
{
	public static final String ATTR_KEY_COMMUNICATOR_CLASS = "communicatorClass";

	public static final String ATTR_KEY_ADDRESS_CREATOR_CLASS = "addressCreatorClass";

	public static final String ATTR_KEY_ADDRESS_DESCRIPTION = "addressDescription";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void validate() throws XMLException
	{
		// The checks stop at the first failure in this order; a single agent is enough, because
		// only isEmpty is tested.
		if (getAgents().isEmpty()) throw new XMLException("manager needs more than an agent element");
		if (getCommunicatorClass() == null) throw new XMLException("manager needs an attribute: communicatorClass");
		if (getAddressCreatorClass() == null) throw new XMLException("manager needs an attribute: addressCreatorClass");
		if (getAddressDescription() == null) throw new XMLException("manager needs an attribute: addressDescription");
	}

	/**
	 * プロパティエレメントのリストを取得する。
	 * 
	 * @return プロパティエレメントのリスト。
	 */
	public ArrayList<XMLProperty> getProperties()
	{
		ArrayList<XMLProperty> result = new ArrayList<XMLProperty>();

		for (XMLObject child : getChildren()) {
			if (child instanceof XMLProperty) {
				result.add((XMLProperty) child);
			}
		}

		return result;
	}

	/**
	 * プロパティエレメントを追加する。
	 * 
	 * @param property
	 *            プロパティエレメント。
	 */
	public void addProperty(XMLProperty property)
	{
		// Both lists are copied before clearChildren, because getProperties and getAgents read the
		// live children and would return nothing afterwards.
		ArrayList<XMLProperty> properties = getProperties();
		ArrayList<XMLAgent> agents = getAgents();

		// The new property goes after the existing ones; names are not checked, so the same name
		// can appear twice.
		properties.add(property);

		// Rebuilding keeps properties ahead of agents: children [P1, A1] plus P2 become [P1, P2,
		// A1], not [P1, A1, P2].
		clearChildren();

		for (XMLProperty child : properties) {
			addChild(child);
		}

		for (XMLAgent child : agents) {
			addChild(child);
		}
	}

	/**
	 * プロパティエレメントをすべてクリアする。
	 */
	public void clearProperties()
	{
		// Only the agents are put back, in their old order.
		ArrayList<XMLAgent> agents = getAgents();
		clearChildren();

		for (XMLAgent child : agents) {
			addChild(child);
		}
	}

	/**
	 * エージェントエレメントのリストを取得する。
	 * 
	 * @return エージェントエレメントのリスト。
	 */
	public ArrayList<XMLAgent> getAgents()
	{
		ArrayList<XMLAgent> result = new ArrayList<XMLAgent>();

		for (XMLObject child : getChildren()) {
			if (child instanceof XMLAgent) {
				result.add((XMLAgent) child);
			}
		}

		return result;
	}

	/**
	 * エージェントエレメントを追加する。
	 * 
	 * @param agent
	 *            エージェントエレメント。
	 */
	public void addAgent(XMLAgent agent)
	{
		// This mirrors addProperty: the agent goes after the existing agents and still behind
		// every property, so [P1, A1] plus A2 becomes [P1, A1, A2].
		ArrayList<XMLProperty> properties = getProperties();
		ArrayList<XMLAgent> agents = getAgents();

		agents.add(agent);

		clearChildren();

		for (XMLProperty child : properties) {
			addChild(child);
		}

		for (XMLAgent child : agents) {
			addChild(child);
		}
	}

	/**
	 * エージェントエレメントをすべてクリアする。
	 */
	public void clearAgents()
	{
		// Only the properties are put back, in their old order.
		ArrayList<XMLProperty> properties = getProperties();
		clearChildren();

		for (XMLProperty child : properties) {
			addChild(child);
		}
	}

	/**
	 * 通信クラスを取得する。
	 * 
	 * @return 通信クラス（null は未設定）。
	 */
	public String getCommunicatorClass()
	{
		String communicatorClass = getAttribute(ATTR_KEY_COMMUNICATOR_CLASS);
		// An empty value counts as unset, as in the other two attribute getters, so validate
		// treats it as missing.
		return ((communicatorClass != null) && (communicatorClass.length() > 0)) ? communicatorClass : null;
	}

	/**
	 * 通信クラスを設定する。
	 * 
	 * @param communicatorClass
	 *            通信クラス。
	 */
	public void setCommunicatorClass(String communicatorClass)
	{
		setAttribute(ATTR_KEY_COMMUNICATOR_CLASS, communicatorClass);
	}

	/**
	 * アドレス生成クラスを取得する。
	 * 
	 * @return アドレス生成クラス（null は未設定）。
	 */
	public String getAddressCreatorClass()
	{
		String addressCreatorClass = getAttribute(ATTR_KEY_ADDRESS_CREATOR_CLASS);
		return ((addressCreatorClass != null) && (addressCreatorClass.length() > 0)) ? addressCreatorClass : null;
	}

	/**
	 * アドレス生成クラスを設定する。
	 * 
	 * @param addressCreatorClass
	 *            アドレス生成クラス。
	 */
	public void setAddressCreatorClass(String addressCreatorClass)
	{
		setAttribute(ATTR_KEY_ADDRESS_CREATOR_CLASS, addressCreatorClass);
	}

	/**
	 * アドレス生成情報を取得する。
	 * 
	 * @return アドレス生成情報（null は未設定）。
	 */
	public String getAddressDescription()
	{
		String addressDescription = getAttribute(ATTR_KEY_ADDRESS_DESCRIPTION);
		return ((addressDescription != null) && (addressDescription.length() > 0)) ? addressDescription : null;
	}

	/**
	 * アドレス生成情報を設定する。
	 * 
	 * @param addressDescription
	 *            アドレス生成情報。
	 */
	public void setAddressDescription(String addressDescription)
	{
		setAttribute(ATTR_KEY_ADDRESS_DESCRIPTION, addressDescription);
	}

}
