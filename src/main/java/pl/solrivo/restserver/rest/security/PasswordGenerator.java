/*
 * Builds random strings of digits and ASCII letters. The constructor fills an index-to-character
 * map, and generate draws each character with a SecureRandom index into that map.
 */
package pl.solrivo.restserver.rest.security;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.springframework.stereotype.Component;

@Component
public class PasswordGenerator {

	private Map<Integer,Character> dictionary = new HashMap<Integer,Character>();
	
	public PasswordGenerator() {
		int count = 0;
		// Codes 48-57 give '0'-'9' at keys 0-9, 65-90 give 'A'-'Z' at keys 10-35, and 97-122 give
		// 'a'-'z' at keys 36-61; count keeps the keys contiguous, so every nextInt(size) result
		// has an entry.
		for(int i = 48;i <= 57;i++){
	        dictionary.put(count++, (char)i);
		}
		for(int i = 65;i <= 90;i++){
	        dictionary.put(count++, (char)i);
		}
		for(int i = 97;i <= 122;i++){		        
	        dictionary.put(count++, (char)i);
		}

	}
	
	/**
	 * A length of 0 gives an empty string, while a negative length throws from the StringBuilder
	 * constructor.
	 */
	public String generate(int length) {
		StringBuilder password = new StringBuilder(length);
	  
		Random random = new SecureRandom();
	  
		for(int i = 0; i < length; i++){
			password.append( dictionary.get(random.nextInt(dictionary.size())) );
		}
		return password.toString();
	}
}
