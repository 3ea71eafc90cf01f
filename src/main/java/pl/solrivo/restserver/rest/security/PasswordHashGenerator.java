/*
 * Hashes a password with SHA-256 over the given salt for 1024 iterations and returns the hash
 * Base64-encoded; getSalt draws random bytes from Shiro's SecureRandomNumberGenerator.
 */
package pl.solrivo.restserver.rest.security;

import org.apache.shiro.crypto.RandomNumberGenerator;
import org.apache.shiro.crypto.SecureRandomNumberGenerator;
import org.apache.shiro.crypto.hash.Sha256Hash;
import org.springframework.stereotype.Component;

@Component
public class PasswordHashGenerator {
	
		RandomNumberGenerator rng = new SecureRandomNumberGenerator();
		
		public PasswordHashGenerator() { super(); }
		
		/**
		 * The same password and salt always give the same string, so checking a password means
		 * rerunning this with the stored salt.
		 */
		public String generate(String plainTextPassword, String salt) {
			return new Sha256Hash(plainTextPassword, salt, 1024).toBase64();
		}

		public String getSalt() {
			return (rng.nextBytes()).toString();
		}
}
