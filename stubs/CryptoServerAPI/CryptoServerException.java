// Stand-in for the CryptoServer CXI Java API (see README): the error a CryptoServer reports.
package CryptoServerAPI;

public class CryptoServerException extends Exception {
	private static final long serialVersionUID = 1L;

	/** the CryptoServer's error code */
	public int ErrorCode;

	public CryptoServerException(int ErrorCode, String message) {
		super(message);
		this.ErrorCode = ErrorCode;
	}
}
