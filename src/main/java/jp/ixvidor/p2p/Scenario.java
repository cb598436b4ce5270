/*
 * Holds the manager information of a scenario, which is either set directly or parsed from XML.
 * The stream constructor hands the input to ScenarioData and keeps only the ManagerInfo of the
 * scenario it parsed. The rest of the program reads everything about communicators, addresses and
 * agents through that one object.
 */
package jp.ixvidor.p2p;

import java.io.InputStream;
import java.io.Serializable;

import jp.ixvidor.p2p.scenario.ManagerInfo;
import jp.ixvidor.p2p.xml.ScenarioData;
import jp.ixvidor.util.xml.XMLException;

/**
 * エージェントのシナリオ情報を表すクラスです。
 */
public class Scenario implements Serializable {

    /** シリアルバージョン */
    private static final long serialVersionUID = -4417175940429072317L;

    /** マネージャ情報 */
    private ManagerInfo _managerInfo = null;

    /**
     * デフォルトコンストラクタ
     */
    public Scenario() {
    }

    /**
     * インスタンスを生成します。
     * 
     * @param input
     *            シナリオを表すファイル
     * 
     * @throws XMLException
     *             XMLの読み込みまたは形式の不正の場合
     */
    public Scenario(InputStream input) throws XMLException {
        // Reading or format errors come out of ScenarioData as an XMLException, and no partial
        // Scenario is returned.
        ScenarioData data = new ScenarioData(input);

        this._managerInfo = data.getScenario().getManagerInfo();
    }

    /**
     * マネージャ情報を取得します。
     * 
     * @return マネージャ情報
     */
    public ManagerInfo getManagerInfo() {
        // This is null for an instance made by the default constructor until setManagerInfo is
        // called.
        return _managerInfo;
    }

    /**
     * マネージャ情報を設定します。
     * 
     * @param managerInfo
     *            マネージャ情報
     */
    public void setManagerInfo(ManagerInfo managerInfo) {
        this._managerInfo = managerInfo;
    }
}
