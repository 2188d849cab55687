/*
 * Serves RFC 3161 time-stamps over HTTP at /tsa on localhost. iniciar makes an RSA key and
 * certificate once. Each POST body then goes to responder, which counts the serial up and has
 * Bouncy Castle build the reply.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * STAND-IN for a time-stamp authority (TSA), which can't be had here: RFC 3161 over HTTP on
 * localhost. It takes a TimeStampRequest by POST and answers with the TimeStampResponse that
 * bctsp's TimeStampResponseGenerator makes: the request's imprint, the current time, a serial
 * number counting up, signed by a TSA key and certificate (extendedKeyUsage timeStamping,
 * critical) made when it starts. Start: java -jar stubs/target/stubs-1.0.jar [port], default 8318.
 */
public class TsaLocal {

	private static HttpServer aObjServidor;
	private static X509Certificate aX509Certificado;
	private static TimeStampResponseGenerator aObjGenerador;
	private static BigInteger aIntSerie = BigInteger.ZERO;

	public static void main(String[] args) throws Exception {

		iniciar(args.length > 0 ? Integer.parseInt(args[0]) : 8318);
		System.out.println("TSA en http://localhost:" + aObjServidor.getAddress().getPort() + "/tsa");
	}

	/**
	 * Arranca el servidor en localhost (una sola vez por proceso).
	 */
	public static synchronized void iniciar(int pIntPuerto) throws Exception {

		if (aObjServidor != null) {
			return;
		}
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator lObjGenerador = KeyPairGenerator.getInstance("RSA");
		lObjGenerador.initialize(2048);
		KeyPair lObjClaves = lObjGenerador.generateKeyPair();

		// Unlike a public TSA, the certificate is self-signed and made anew at each start, and the
		// policy is fixed at 1.2.3.4.1.
		X509V3CertificateGenerator lObjCert = new X509V3CertificateGenerator();
		X500Principal lObjNombre = new X500Principal("CN=TSA local, O=Security");
		lObjCert.setSerialNumber(BigInteger.ONE);
		lObjCert.setIssuerDN(lObjNombre);
		lObjCert.setSubjectDN(lObjNombre);
		lObjCert.setNotBefore(new Date(System.currentTimeMillis() - 3600000L));
		lObjCert.setNotAfter(new Date(System.currentTimeMillis() + 3650L * 86400000L));
		lObjCert.setPublicKey(lObjClaves.getPublic());
		lObjCert.setSignatureAlgorithm("SHA1WithRSAEncryption");
		lObjCert.addExtension(X509Extensions.ExtendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		aX509Certificado = lObjCert.generate(lObjClaves.getPrivate(), "BC");

		TimeStampTokenGenerator lObjToken = new TimeStampTokenGenerator(lObjClaves.getPrivate(), aX509Certificado, TSPAlgorithms.SHA1, "1.2.3.4.1");
		lObjToken.setCertificatesAndCRLs(CertStore.getInstance("Collection", new CollectionCertStoreParameters(Collections.singletonList(aX509Certificado)), "BC"));
		Set lColAlgoritmos = new HashSet(TSPAlgorithms.ALLOWED);
		aObjGenerador = new TimeStampResponseGenerator(lObjToken, lColAlgoritmos);

		aObjServidor = HttpServer.create(new InetSocketAddress("localhost", pIntPuerto), 0);
		aObjServidor.createContext("/tsa", lObjIntercambio -> {
			byte[] lBytRespuesta;
			try {
				lBytRespuesta = responder(lObjIntercambio.getRequestBody().readAllBytes());
			} catch (Exception e) {
				lObjIntercambio.sendResponseHeaders(400, -1);
				return;
			}
			lObjIntercambio.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
			lObjIntercambio.sendResponseHeaders(200, lBytRespuesta.length);
			try (OutputStream lObjSalida = lObjIntercambio.getResponseBody()) {
				lObjSalida.write(lBytRespuesta);
			}
		});
		aObjServidor.start();
	}

	/**
	 * La respuesta RFC 3161 (DER) a una peticion (DER).
	 */
	public static synchronized byte[] responder(byte[] pBytPeticion) throws Exception {

		aIntSerie = aIntSerie.add(BigInteger.ONE);
		return aObjGenerador.generate(new TimeStampRequest(pBytPeticion), aIntSerie, new Date(), "BC").getEncoded();
	}

	public static X509Certificate getCertificado() {

		return aX509Certificado;
	}
}
