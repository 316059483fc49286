/*
 * Pairs a parameter's id and name with a reflective Field; all three are set once by the
 * constructor and only read afterwards through getters.
 */
package pt.bratevex.dif.workflow.definition;

import java.lang.reflect.Field;

public class WorkflowParameterDefinition {
    
    private Field           field;
    private String          id;
    private String          name;
    
    public WorkflowParameterDefinition(String id, String name, Field field) {
        super();
        this.id = id;
        this.name = name;
        this.field = field;
        
    }

    public Field getField() {
        return field;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
