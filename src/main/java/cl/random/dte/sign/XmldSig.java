/*
 * Signs XML strings with the company's key and certificate, which are loaded from the keystore in
 * the database. sign and signDocument each parse the text into a namespace-aware DOM and pass
 * firma the reference URI, the transforms and where the Signature goes. They then serialize the
 * result without an XML declaration. firma reads the keystore and the keystore.pass setting on
 * every call and builds one reference with a SHA-1 digest, RSA-SHA1 and inclusive C14N.
 */
package cl.random.dte.sign;

import cl.random.dte.Database;
import cl.random.dte.util.Config;
import cl.random.dte.util.Util;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * XML signature with the company certificate of the keystore in the database: RSA-SHA1, C14N,
 * KeyInfo with KeyValue and X509 certificate.
 */
public class XmldSig
{
	/**
	 * Set in a static block so it is in place before the first call of sign or signDocument.
	 */
	static
	{
		// Base64 values without line breaks, so no &#13; is written into them.
		System.setProperty("com.sun.org.apache.xml.internal.security.ignoreLineBreaks", "true");
	}

	/**
	 * Sets <tmst> to now, signs the element elemento by its ID attribute and appends the
	 * Signature after it inside its parent. Returns the XML without its <?xml?> line.
	 */
	public static String sign(String xml, String elemento, String tmst) throws Exception
	{
		Document doc = parse(xml);
		// The "*" namespace matches the local name in any namespace; only the first match is
		// updated, and when there is none no timestamp is set.
		NodeList tiempos = doc.getElementsByTagNameNS("*", tmst);
		if(tiempos.getLength() > 0)
			tiempos.item(0).setTextContent(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
		// The first element with that local name; when none exists this is null and the next line
		// fails.
		Element e = (Element)doc.getElementsByTagNameNS("*", elemento).item(0);
		// Declares ID as an XML ID attribute so that the signer can resolve the same-document
		// reference "#" plus its value.
		e.setIdAttribute("ID", true);
		// With an ID of R1 the reference is #R1; the Signature is inserted before e's next
		// sibling, so right after e, or appended to the parent when e is its last child.
		firma(doc, "#" + e.getAttribute("ID"), null, e.getParentNode(), e.getNextSibling());
		return serialize(doc);
	}

	/**
	 * Enveloped signature of the whole document (reference ""), appended as the last child of the
	 * root, as the tax service asks for its seeds.
	 */
	public static String signDocument(String xml) throws Exception
	{
		Document doc = parse(xml);
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		// The enveloped transform leaves the Signature itself out of the digest, so the digest of
		// the whole document still holds once the signature sits inside the root as its last
		// child.
		firma(doc, "", Collections.singletonList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec)null)), doc.getDocumentElement(), null);
		return serialize(doc);
	}

	static void firma(Document doc, String uri, List<Transform> transforms, Node parent, Node siguiente) throws Exception
	{
		// The first key entry's alias is used, and the key is unlocked with the keystore.pass
		// setting.
		KeyStore ks = Database.getKeystore();
		String alias = Config.getAlias(ks);
		X509Certificate cert = (X509Certificate)ks.getCertificate(alias);
		PrivateKey key = (PrivateKey)ks.getKey(alias, Util.getParamConfig("keystore.pass").toCharArray());
		DOMSignContext ctx = siguiente == null ? new DOMSignContext(key, parent) : new DOMSignContext(key, parent, siguiente);
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		// A single reference with no type or id; transforms is null for sign and the enveloped
		// transform for signDocument.
		Reference ref = fac.newReference(uri, fac.newDigestMethod(DigestMethod.SHA1, null), transforms, null, null);
		SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec)null),
			fac.newSignatureMethod(SignatureMethod.RSA_SHA1, null), Collections.singletonList(ref));
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		// KeyInfo carries both the public key value and the certificate; sign computes digest and
		// signature and inserts the Signature element at the position given by ctx.
		fac.newXMLSignature(si, kif.newKeyInfo(Arrays.asList(kif.newKeyValue(cert.getPublicKey()), kif.newX509Data(Collections.singletonList(cert))))).sign(ctx);
	}

	static Document parse(String xml) throws Exception
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Needed so that getElementsByTagNameNS matches elements and the signature's namespace is
		// kept.
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	static String serialize(Document doc) throws Exception
	{
		Transformer t = TransformerFactory.newInstance().newTransformer();
		// No indentation is requested, so the text between nodes is written as it stands in the
		// DOM.
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter sw = new StringWriter();
		t.transform(new DOMSource(doc), new StreamResult(sw));
		return sw.toString();
	}
}
