/*
 * Shiro remember-me manager that keeps the serialized identity as a Base64 string in the current
 * thread's ThreadContext under REMEMBER_ME_KEY. rememberSerializedIdentity stores it, and
 * getRememberedSerializedIdentity decodes it back, returning null when nothing was stored on this
 * thread. Both forgetIdentity overrides are empty, so a stored value stays until the ThreadContext
 * entry is removed elsewhere.
 */
package pl.solrivo.restserver.rest.security;

import org.apache.log4j.Logger;
import org.apache.shiro.codec.Base64;
import org.apache.shiro.mgt.AbstractRememberMeManager;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.SubjectContext;
import org.apache.shiro.util.ThreadContext;

public class RememberMeManager extends AbstractRememberMeManager {

	private static Logger log = Logger.getLogger(RememberMeManager.class);

	public static final String REMEMBER_ME_KEY = ThreadContext.class.getName() +"_REMEMBER_ME_KEY";
	
	@Override
	public void forgetIdentity(SubjectContext subjectContext) {
	}

	@Override
	protected void forgetIdentity(Subject subject) {
	}

	@Override
	protected byte[] getRememberedSerializedIdentity(SubjectContext subjectContext) {
		String base64 = (String) ThreadContext.get(REMEMBER_ME_KEY);
		log.debug("RememberMeManager.getRememberedSerializedIdentity("+base64+")");
		
		if (base64 != null) {
			// Returning null tells Shiro there is no remembered identity for this subject.
			return Base64.decode(base64);
		} else {
			//no identity data
			return null;
		}
	}

	@Override
	protected void rememberSerializedIdentity(Subject subject, byte[] serialized) {
		String rememberMe = Base64.encodeToString(serialized) ;

        if (rememberMe != null) {
        	ThreadContext.put(REMEMBER_ME_KEY, rememberMe);
        }		
	}

}
