/*
 * Turns an XMLObject tree into a DOM document and serializes it as indented UTF-8 XML, using the
 * reader's naming rule in reverse. write builds the tree through _create, which recurses into
 * children depth-first, and then passes the document to an identity Transformer. Any failure comes
 * out as XMLException.
 */
package jp.ixvidor.util.xml;

import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * {@link XMLObject}のツリーをXMLドキュメントとして書き込むクラスです。
 * <p>
 * クラスXMLFooのオブジェクトはエレメントfooになり、{@link DocumentReader}で同じツリーとして読み戻せます。
 */
public class DocumentWriter {
    /** XMLObjectのクラスがあるパッケージ */
    private String _packageName = null;

    /**
     * インスタンスを生成します。
     * 
     * @param packageName
     *            XMLObjectのクラスがあるパッケージ
     */
    public DocumentWriter(String packageName) {
        _packageName = packageName;
    }

    /**
     * XMLドキュメントをUTF-8で書き込みます。
     * 
     * @param output
     *            出力ストリーム
     * @param object
     *            ルートエレメントのオブジェクト
     * @throws XMLException
     *             書き込みに失敗した場合
     */
    public void write(OutputStream output, XMLObject object) throws XMLException {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            document.appendChild(_create(document, object));

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$
            // Indentation adds whitespace text between child elements; the reader discards it
            // because it keeps text only for elements that have no children.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
            transformer.transform(new DOMSource(document), new StreamResult(output));
        } catch (XMLException ex) {
            // Rethrown as is, so the generic catch below does not wrap it a second time.
            throw ex;
        } catch (Exception ex) {
            throw new XMLException(ex);
        }
    }

    /**
     * オブジェクトからエレメントを生成します。
     * 
     * @param document
     *            ドキュメント
     * @param object
     *            オブジェクト
     * @return 生成したエレメント
     * @throws XMLException
     *             パッケージ外のクラスのオブジェクトの場合
     */
    private Element _create(Document document, XMLObject object) throws XMLException {
        Class<?> clazz = object.getClass();
        // Drops the first three characters of the simple name: XMLScenario gives Scenario, which
        // becomes element scenario below.
        String name = clazz.getSimpleName().substring(3);

        // Rejects classes outside the package and classes whose simple name does not start with
        // XML; for example, pkg.FooBar gives name Bar, and pkg.XMLBar does not match.
        if (!clazz.getName().equals(_packageName + ".XML" + name)) { //$NON-NLS-1$
            throw new XMLException("unknown element class: " + clazz.getName()); //$NON-NLS-1$
        }

        // The reverse of the reader's rule: only the first letter changes case.
        Element element = document.createElement(Character.toLowerCase(name.charAt(0)) + name.substring(1));

        for (String attribute : object.getAttributeNames()) {
            element.setAttribute(attribute, object.getAttribute(attribute));
        }

        // Text is written only for leaves and only when it is set, so a null value gives an empty
        // element; a value on an element that has children is not written.
        if (object.getChildren().isEmpty()) {
            if (object.getValue() != null) {
                element.setTextContent(object.getValue());
            }
        } else {
            for (XMLObject child : object.getChildren()) {
                element.appendChild(_create(document, child));
            }
        }

        return element;
    }
}
