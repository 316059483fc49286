package pt.bratevex.dif.dem.managers.impl.model;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.H2Dialect;

import pt.bratevex.dif.model.utils.TransactionExecuter;
import pt.bratevex.utils.common.IBeanAttributes;

/**
 * Stand-in for the framework's repository: one Hibernate session factory on H2 (in memory unless the
 * system property "dif.db.url" names another URL), its schema made from the entity classes that the
 * "META-INF/dif-entities" files on the class path list (foreign keys delete on cascade), and one session per thread, kept open
 * across transactions (so lazy relations load after a commit); each outermost transaction starts
 * with an empty session cache, so that it reads what the others wrote.
 */
public class DIFRepositoryFactory {

	/**
	 * H2 with the foreign keys of the schema deleting on cascade, as the framework's database does
	 * (the module's bulk deletes remove parent rows and leave their children to the database).
	 */
	public static class CascadingH2Dialect extends H2Dialect {

		@Override
		public String getAddForeignKeyConstraintString(String constraintName, String[] foreignKey, String referencedTable, String[] primaryKey,
				boolean referencesPrimaryKey) {
			return super.getAddForeignKeyConstraintString(constraintName, foreignKey, referencedTable, primaryKey, referencesPrimaryKey) + " on delete cascade";
		}
	}

	private static SessionFactory sessionFactory;

	private static final ThreadLocal<Session> sessions = new ThreadLocal<Session>();

	/**
	 * Runs the task in the current transaction, or in one of its own that it commits, or rolls back
	 * on failure. The beans are handed to the task.
	 */
	public static <T> T executeTaskSameTransaction(TransactionExecuter<T> task, IBeanAttributes... beans) throws Exception {
		boolean wasActive = openTransaction();
		try {
			T result = task.executeLogic(beans);
			if (!wasActive) {
				getSession().getTransaction().commit();
			}
			return result;
		} catch (Exception e) {
			if (!wasActive) {
				getSession().getTransaction().rollback();
			}
			throw e;
		}
	}

	public static Session getSession() {
		Session session = sessions.get();
		if (session == null || !session.isOpen()) {
			session = getSessionFactory().openSession();
			sessions.set(session);
		}
		return session;
	}

	public static synchronized SessionFactory getSessionFactory() {
		if (sessionFactory == null) {
			Configuration configuration = new Configuration()
					.setProperty("hibernate.dialect", CascadingH2Dialect.class.getName())
					.setProperty("hibernate.connection.driver_class", "org.h2.Driver")
					.setProperty("hibernate.connection.url", System.getProperty("dif.db.url", "jdbc:h2:mem:dif;DB_CLOSE_DELAY=-1"))
					.setProperty("hibernate.connection.username", "sa")
					.setProperty("hibernate.hbm2ddl.auto", "update");
			try {
				Enumeration<URL> lists = DIFRepositoryFactory.class.getClassLoader().getResources("META-INF/dif-entities");
				while (lists.hasMoreElements()) {
					try (BufferedReader reader = new BufferedReader(new InputStreamReader(lists.nextElement().openStream(), StandardCharsets.UTF_8))) {
						for (String line = reader.readLine(); line != null; line = reader.readLine()) {
							if (!line.trim().isEmpty() && !line.startsWith("#")) {
								configuration.addAnnotatedClass(Class.forName(line.trim()));
							}
						}
					}
				}
			} catch (Exception e) {
				throw new IllegalStateException("Could not read the entity lists", e);
			}
			sessionFactory = configuration.buildSessionFactory();
		}
		return sessionFactory;
	}

	/**
	 * Begins a transaction, on an emptied session cache, unless one is active.
	 * 
	 * @return whether a transaction was already active
	 */
	public static boolean openTransaction() {
		if (getSession().getTransaction().isActive()) {
			return true;
		}
		getSession().clear();
		getSession().beginTransaction();
		return false;
	}
}
