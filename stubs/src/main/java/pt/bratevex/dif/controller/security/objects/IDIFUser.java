package pt.bratevex.dif.controller.security.objects;

import java.util.Set;

import pt.bratevex.dif.exception.security.IdentityManagerException;

/**
 * Stand-in for the framework's user.
 */
public interface IDIFUser {

	String getEmail();

	Set<String> getGroupIDs() throws IdentityManagerException;

	String getID();

	String getName();

	String getProfileID();
}
