package pt.bratevex.dif.controller.security.objects;

import java.util.Set;

/**
 * Stand-in for the framework's user.
 */
public interface IDIFUser {

	String getEmail();

	Set<String> getGroupIDs();

	String getID();

	String getName();

	String getProfileID();
}
