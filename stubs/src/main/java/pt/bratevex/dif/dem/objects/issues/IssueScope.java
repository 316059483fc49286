package pt.bratevex.dif.dem.objects.issues;

/**
 * Stand-in for the framework's usage issue scopes.
 */
public enum IssueScope {
	LOADTIME
}
