package pt.bratevex.dif.dem.managers.impl;

import java.util.ArrayList;
import java.util.List;

import pt.bratevex.dif.dem.objects.issues.IssueScope;
import pt.bratevex.dif.dem.objects.issues.IssueType;

/**
 * Stand-in for the framework's usage issues manager: keeps the issues reported to it, for the host
 * to show, as "TYPE/SCOPE: title: description".
 */
public class UsageIssuesManagerImpl {

	private static final UsageIssuesManagerImpl instance = new UsageIssuesManagerImpl();

	public static UsageIssuesManagerImpl getInstance() {
		return instance;
	}

	private final List<String> issues = new ArrayList<String>();

	public synchronized void addIssue(IssueType type, IssueScope scope, String title, String description, Exception exception) {
		issues.add(type + "/" + scope + ": " + title + ": " + description);
	}

	public synchronized List<String> getIssues() {
		return new ArrayList<String>(issues);
	}
}
