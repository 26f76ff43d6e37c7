package tiny;

/**
 * A server response that carries only a hash.
 */
public class SimpleResponse {
	private String hash;

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}
}
