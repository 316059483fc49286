package pt.bratevex.dif.dem.objects.issues;

/**
 * Stand-in for the framework's usage issue types.
 */
public enum IssueType {
	ERROR
}
