/*
 * Parses an XML stream with the JDK DOM parser and turns each element into an instance of a class
 * looked up by name in a configured package. read parses the stream and hands the root to _read.
 * _read recursively builds the children first, copies attributes and text, and validates each
 * object once its subtree is complete. read then checks the root's type. Parser, loading and
 * validation failures all surface as XMLException.
 */
package jp.ixvidor.util.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.ixvidor.util.ClassUtil;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * XMLドキュメントを読み込み、{@link XMLObject}のツリーを生成するクラスです。
 * <p>
 * エレメントfooはパッケージ内のクラスXMLFooのインスタンスになり、生成した各オブジェクトは{@link XMLObject#validate()}で検証されます。
 */
public class DocumentReader {
    /** XMLObjectのクラスがあるパッケージ */
    private String _packageName = null;

    /**
     * インスタンスを生成します。
     * 
     * @param packageName
     *            XMLObjectのクラスがあるパッケージ
     */
    public DocumentReader(String packageName) {
        _packageName = packageName;
    }

    /**
     * XMLドキュメントを読み込みます。
     * 
     * @param input
     *            XMLドキュメントの入力ストリーム
     * @param rootClass
     *            ルートエレメントのクラス
     * @return ルートエレメントのオブジェクト
     * @throws XMLException
     *             XMLが不正な場合、未知のエレメントがある場合、検証に失敗した場合、またはルートが指定のクラスでない場合
     */
    public XMLObject read(InputStream input, Class<?> rootClass) throws XMLException {
        Element root;

        try {
            // Parser setup, syntax and stream errors are each wrapped, so callers only handle
            // XMLException.
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input).getDocumentElement();
        } catch (ParserConfigurationException ex) {
            throw new XMLException(ex);
        } catch (SAXException ex) {
            throw new XMLException(ex);
        } catch (IOException ex) {
            throw new XMLException(ex);
        }

        XMLObject object = _read(root);

        // The type check comes after the whole tree is built and validated, so a wrong root is
        // detected only after a full parse.
        if (!rootClass.isInstance(object)) {
            throw new XMLException(String.format("root element is not %s: %s", rootClass.getSimpleName(), //$NON-NLS-1$
                    root.getTagName()));
        }

        return object;
    }

    /**
     * エレメントからオブジェクトを生成します。
     * 
     * @param element
     *            エレメント
     * @return 生成したオブジェクト
     * @throws XMLException
     *             未知のエレメントの場合、または検証に失敗した場合
     */
    private XMLObject _read(Element element) throws XMLException {
        String name = element.getTagName();
        // Upper-cases the first letter and prefixes XML: tag scenario in package a.b gives class
        // a.b.XMLScenario.
        String class_name = String.format("%s.XML%s%s", _packageName, //$NON-NLS-1$
                Character.toUpperCase(name.charAt(0)), name.substring(1));
        XMLObject object;

        try {
            // Whatever loading or instantiation throws is reported as an unknown element carrying
            // the tag name.
            object = ClassUtil.loadClass(class_name, XMLObject.class, getClass().getClassLoader()).newInstance();
        } catch (Exception ex) {
            throw new XMLException("unknown element: " + name); //$NON-NLS-1$
        }

        NamedNodeMap attributes = element.getAttributes();

        for (int i = 0; i < attributes.getLength(); i++) {
            object.setAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }

        // 子エレメントのないエレメントだけがテキストを持つ
        StringBuilder text = new StringBuilder();
        NodeList nodes = element.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);

            if (node instanceof Element) {
                // Children are built and validated before their parent, in document order.
                object.addChild(_read((Element) node));
            } else if ((node.getNodeType() == Node.TEXT_NODE) || (node.getNodeType() == Node.CDATA_SECTION_NODE)) {
                // Comments and processing instructions are skipped, and adjacent text and CDATA
                // pieces are joined.
                text.append(node.getNodeValue());
            }
        }

        if (object.getChildren().isEmpty()) {
            // A leaf with no text gets an empty string rather than null; whitespace between child
            // elements is never stored, because elements with children get no value.
            object.setValue(text.toString());
        }

        // validate runs last, so it sees the attributes, the value and all children.
        object.validate();

        return object;
    }
}
