/*
 * Root scenario element that holds its manager as a child; validate fails unless an XMLManager
 * child is present.
 */
package jp.ixvidor.p2p.xml.scenario;

import jp.ixvidor.util.xml.XMLException;
import jp.ixvidor.util.xml.XMLObject;

/**
 * シナリオを表す XML オブジェクトのクラス。
 */
public class XMLScenario extends XMLObject
{

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void validate() throws XMLException
	{
		if (getManager() == null) throw new XMLException("scenario needs an element: manager");
	}

	/**
	 * マネージャエレメントを取得する。
	 * 
	 * @return マネージャエレメント（null は未設定）。
	 */
	public XMLManager getManager()
	{
		// The first XMLManager child is returned, and any later ones are ignored.
		for (XMLObject child : getChildren()) {
			if (child instanceof XMLManager) {
				return (XMLManager) child;
			}
		}

		return null;
	}

	/**
	 * マネージャエレメントを設定する。
	 * 
	 * @param manager
	 *            マネージャエレメント。
	 */
	public void setManager(XMLManager manager)
	{
		// Every existing child is dropped first, so this replaces the manager rather than adding a
		// second one.
		clearChildren();
		addChild(manager);
	}
}
