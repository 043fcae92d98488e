package simulateur;

/**
 * Thrown by ReturningThread for a frame whose opcode and data it does not know.
 */
public class ExceptionCodeInconnu extends Exception {
	private byte codeOp = 0;
	private short data = 0;

	/**
	   * Constructeur
	   */
	public ExceptionCodeInconnu(byte codeOp, short data)
	{
		this.codeOp = codeOp;
		this.data = data;
	}

	public byte getCodeOp()
	{
		return codeOp;
	}

	public short getData()
	{
		return data;
	}
}
