/*
 * Wraps an existing Node, passed to the Node constructor, and adds email and phone fields that
 * stay null until their setters are called.
 */
package yu.ac.bg.rcub.netiis.external.model;

public class User extends Node {

	private String email;
	private String phone;

	public User(Node node) {
		super(node);
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

}
