/*
 * Extensions that turn W3C DOM node lists into Kotlin sequences and lists, run XPath queries on
 * nodes, and log a node as XML. NodeList.asSequence is the base that the list, element-filter and
 * XPath node-set helpers build on. Each XPath helper makes a new XPath object per call, and
 * XpathText is appended to select text nodes.
 */
package com.calmefen.investment.extensions

import java.io.StringWriter
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerException
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import javax.xml.xpath.XPathConstants
import javax.xml.xpath.XPathFactory
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList

const val XpathText = "/text()"

/**
 * Walks indices 0 until length and drops any null item, so a list of length 0 gives an empty
 * sequence.
 */
fun NodeList.asSequence(): Sequence<Node> = (0 until length).asSequence().map { this.item(it) }.filterNotNull()

fun NodeList.asList(): List<Node> = asSequence().toList()

fun NodeList.filterElements(): List<Element> = asSequence().filterIsInstance<Element>().toList()

val Node.nodes: List<Node>
    get() = childNodes.asList()

val Node.elements: List<Element>
    get() = childNodes.filterElements()

fun Element.nodesByTag(tagName: String): List<Node> {
    return getElementsByTagName(tagName)?.asList() ?: emptyList()
}

fun Element.elementsByTag(tagName: String): List<Element> {
    return getElementsByTagName(tagName)?.filterElements() ?: emptyList()
}

val Element.valueOrEmpty: String
    get() = try {
        // A DOM error while reading text is printed, and the getter returns an empty string.
        this.textContent
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }

private fun newXpath() = XPathFactory.newInstance().newXPath()

/**
 * String conversion of an empty node-set is the empty string, so a missing path usually returns ""
 * rather than null.
 */
fun Node.textOrNull(xpathString: String): String? = newXpath().evaluate(xpathString + XpathText, this, XPathConstants.STRING) as? String

/**
 * The leading // searches from the document root, not just below this node, and needs the element
 * to have at least one child node.
 */
fun Node.elementExists(elementName: String): Boolean = newXpath().evaluate("boolean(//${elementName}/node())", this, XPathConstants.BOOLEAN) as? Boolean ?: false

fun Node.allTextNodes(xpathString: String = ""): Sequence<String> = (newXpath().evaluate(xpathString + XpathText, this, XPathConstants.NODESET) as NodeList).asSequence().map(Node::getNodeValue)

fun Node.allNodes(xpathString: String = ""): Sequence<Node> = (newXpath().evaluate(xpathString, this, XPathConstants.NODESET) as NodeList).asSequence()

// Logs the node as indented XML, starting a new log entry at each occurrence of splitRegex.
fun Node.prettyLog(splitRegex: String = "<Module") {
    try {
        val transformer = TransformerFactory.newInstance().newTransformer()
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes")
        transformer.setOutputProperty(OutputKeys.INDENT, "yes")

        val result = StringWriter()
        transformer.transform(DOMSource(this), StreamResult(result))

        // splitToSequence matches splitRegex as literal text and drops it, so it is put back on
        // each chunk after the first: "a<Module b<Module c" logs "a", "<Module b", "<Module c".
        result.buffer.splitToSequence(splitRegex).forEachIndexed { index, line ->
            val prefix = if (index > 0) splitRegex else ""
            ("${prefix}${line}").log("line")
        }
    } catch (e: TransformerException) {
        e.printStackTrace()
    }
}
