package pt.bratevex.dif.model.dataset;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.type.CollectionType;
import org.hibernate.type.EntityType;
import org.hibernate.type.Type;

import pt.bratevex.dif.dem.managers.impl.model.DIFRepositoryFactory;

/**
 * Stand-in for the framework's data set query. Over a Hibernate data set it is built as HQL with
 * parameters: conditions on dotted attribute paths (values given as strings are converted to the
 * attribute's type), fetch joins, sorting, paging, and one filter set whose conditions join with its
 * own operator. Over a list data set it lists the beans, with no conditions nor sorting.
 */
public class Query<T> {

	private final HibernateDataSet<T> dataSet;

	private boolean distinct;

	private String field;

	private Integer firstResult;

	private final List<String> filterSet = new ArrayList<String>();

	private ConditionOperator filterSetOperator;

	private final Map<String, String> joins = new LinkedHashMap<String, String>();

	private final List<T> listSource;

	private Integer maxResults;

	private final List<String> orderBy = new ArrayList<String>();

	private final Map<String, Object> parameters = new HashMap<String, Object>();

	private final List<String> where = new ArrayList<String>();

	Query(HibernateDataSet<T> dataSet) {
		this.dataSet = dataSet;
		this.listSource = null;
	}

	Query(List<T> listSource) {
		this.dataSet = null;
		this.listSource = listSource;
	}

	public Query<T> addField(String field) {
		this.field = field;
		return this;
	}

	private Query<T> addCondition(String attribute, String operator, Object value) {
		String parameter = "p" + parameters.size();
		parameters.put(parameter, value);
		return addRawCondition("e." + attribute + " " + operator + " (:" + parameter + ")");
	}

	private Query<T> addRawCondition(String condition) {
		if (listSource != null) {
			throw new UnsupportedOperationException("A list data set query takes no conditions");
		}
		(filterSetOperator != null ? filterSet : where).add(condition);
		return this;
	}

	/**
	 * Fetches an association (or a path of them) with the results.
	 */
	public Query<T> addJoin(Object path, JoinType joinType) {
		String alias = "e";
		String current = null;
		for (String segment : path.toString().split("\\.")) {
			current = current == null ? segment : current + "." + segment;
			if (!joins.containsKey(current)) {
				joins.put(current, (joinType == JoinType.NORMAL ? " join fetch " : " left join fetch ") + alias + "." + segment + " j" + joins.size());
			}
			alias = joins.get(current).substring(joins.get(current).lastIndexOf(' ') + 1);
		}
		return this;
	}

	@SuppressWarnings("unchecked")
	public List<T> asList() throws DataSetException {
		if (listSource != null) {
			return new ArrayList<T>(listSource);
		}
		return (List<T>) run(false);
	}

	public long count() throws DataSetException {
		if (listSource != null) {
			return listSource.size();
		}
		return ((Number) run(true).get(0)).longValue();
	}

	private Object convert(String attribute, Object value) {
		if (!(value instanceof String)) {
			return value;
		}
		String text = (String) value;
		SessionFactory factory = DIFRepositoryFactory.getSessionFactory();
		ClassMetadata metadata = factory.getClassMetadata(dataSet.getEntityClass());
		Type type = null;
		for (String segment : attribute.split("\\.")) {
			if (type instanceof EntityType) {
				metadata = factory.getClassMetadata(((EntityType) type).getAssociatedEntityName());
			} else if (type instanceof CollectionType) {
				metadata = factory.getClassMetadata(((CollectionType) type).getElementType((org.hibernate.engine.SessionFactoryImplementor) factory).getReturnedClass());
			}
			type = segment.equals(metadata.getIdentifierPropertyName()) ? metadata.getIdentifierType() : metadata.getPropertyType(segment);
		}
		Class<?> javaType = type.getReturnedClass();
		if (javaType == Long.class) {
			return Long.valueOf(text);
		} else if (javaType == Integer.class) {
			return Integer.valueOf(text);
		} else if (javaType == Boolean.class) {
			return Boolean.valueOf(text);
		} else if (javaType == Character.class) {
			return text.charAt(0);
		} else if (java.util.Date.class.isAssignableFrom(javaType)) {
			return Timestamp.valueOf(text);
		}
		return text;
	}

	private List<Object> convertAll(String attribute, Object values) {
		List<Object> result = new ArrayList<Object>();
		for (Object value : values instanceof Collection ? (Collection<?>) values : java.util.Arrays.asList(values.toString().split(","))) {
			if (!value.toString().trim().isEmpty()) {
				result.add(convert(attribute, value instanceof String ? value.toString().trim() : value));
			}
		}
		return result;
	}

	public Query<T> equals(String attribute, Object value) {
		return value == null ? addRawCondition("e." + attribute + " is null") : addCondition(attribute, "=", convert(attribute, value));
	}

	/**
	 * The conditions added after this call join with the given operator, as one condition.
	 */
	public Query<T> filterSet(ConditionOperator operator) {
		this.filterSetOperator = operator;
		return this;
	}

	public Query<T> filterResults(int first, int count) {
		this.firstResult = first;
		this.maxResults = count;
		return this;
	}

	/**
	 * Values as a collection or as a comma separated string; none matches nothing.
	 */
	public Query<T> in(String attribute, Object values) {
		List<Object> list = convertAll(attribute, values);
		return list.isEmpty() ? addRawCondition("1 = 0") : addCondition(attribute, "in", list);
	}

	public Query<T> like(String attribute, String pattern) {
		return addCondition(attribute, "like", pattern);
	}

	public Query<T> notEquals(String attribute, Object value) {
		return value == null ? addRawCondition("e." + attribute + " is not null") : addCondition(attribute, "<>", convert(attribute, value));
	}

	/**
	 * Values as a collection or as a comma separated string; none excludes nothing.
	 */
	public Query<T> notIn(String attribute, Object values) {
		List<Object> list = convertAll(attribute, values);
		return list.isEmpty() ? this : addCondition(attribute, "not in", list);
	}

	private List<?> run(boolean count) throws DataSetException {
		StringBuilder hql = new StringBuilder("select ");
		if (count) {
			hql.append("count(").append(distinct ? "distinct " : "").append(field != null ? "e." + field : "e").append(")");
		} else {
			hql.append(joins.isEmpty() && !distinct ? "" : "distinct ").append(field != null ? "e." + field : "e");
		}
		hql.append(" from ").append(dataSet.getEntityClass().getName()).append(" e");
		if (!count) {
			for (String join : joins.values()) {
				hql.append(join);
			}
		}
		List<String> conditions = new ArrayList<String>(where);
		if (!filterSet.isEmpty()) {
			conditions.add("(" + String.join(" " + filterSetOperator + " ", filterSet) + ")");
		}
		if (!conditions.isEmpty()) {
			hql.append(" where ").append(String.join(" and ", conditions));
		}
		if (!count && !orderBy.isEmpty()) {
			hql.append(" order by ").append(String.join(", ", orderBy));
		}
		try {
			return DIFRepositoryFactory.executeTaskSameTransaction(beans -> {
				org.hibernate.Query query = DIFRepositoryFactory.getSession().createQuery(hql.toString());
				for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
					if (parameter.getValue() instanceof Collection) {
						query.setParameterList(parameter.getKey(), (Collection<?>) parameter.getValue());
					} else {
						query.setParameter(parameter.getKey(), parameter.getValue());
					}
				}
				if (!count && firstResult != null) {
					query.setFirstResult(firstResult).setMaxResults(maxResults);
				}
				return query.list();
			});
		} catch (Exception e) {
			throw new DataSetException(e);
		}
	}

	public Query<T> setDistinct(boolean distinct) {
		this.distinct = distinct;
		return this;
	}

	public T singleValue() throws DataSetException {
		List<T> list = asList();
		return list.isEmpty() ? null : list.get(0);
	}

	public Query<T> sortBy(String attribute) {
		return sortBy(attribute, SortMode.ASCENDING);
	}

	public Query<T> sortBy(String attribute, SortMode mode) {
		if (listSource != null) {
			throw new UnsupportedOperationException("A list data set query is not sorted");
		}
		orderBy.add("e." + attribute + (mode == SortMode.DESCENDING ? " desc" : " asc"));
		return this;
	}
}
