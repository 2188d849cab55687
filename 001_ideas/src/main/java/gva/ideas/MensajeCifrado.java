package gva.ideas;

/**
 * Mensaje cifrado por DatoPKI.componerMensajeCifrado: los datos cifrados, la llave simetrica
 * encapsulada con la clave publica del destinatario y el vector de inicializacion, que
 * DispositivoPKI.descifrar recibe.
 */
public class MensajeCifrado {

	private byte[] aBytDatosCifrados;
	private byte[] aBytLlaveSimetrica;
	private byte[] aBytRandomData;

	public MensajeCifrado(byte[] pBytDatosCifrados, byte[] pBytLlaveSimetrica, byte[] pBytRandomData) {

		aBytDatosCifrados = pBytDatosCifrados;
		aBytLlaveSimetrica = pBytLlaveSimetrica;
		aBytRandomData = pBytRandomData;
	}

	public byte[] getDatosCifrados() {

		return aBytDatosCifrados;
	}

	public byte[] getLlaveSimetrica() {

		return aBytLlaveSimetrica;
	}

	public byte[] getRandomData() {

		return aBytRandomData;
	}
}
