/*
 * Generates the BPMN XML for the active definition of the Timed workflow, parses and validates it
 * with the Camunda model API, then checks its structure. Every flow node needs a diagram shape,
 * the expected node ids and element kinds must all appear, and the generator reports its actors
 * and state aliases. Each edge's last waypoint must lie on its target shape's bounds, allowing one
 * unit of slack.
 */
package pt.bratevex.dif.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.camunda.bpm.model.bpmn.Bpmn;
import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.FlowNode;
import org.camunda.bpm.model.bpmn.instance.SendTask;
import org.camunda.bpm.model.bpmn.instance.SequenceFlow;
import org.camunda.bpm.model.bpmn.instance.SubProcess;
import org.camunda.bpm.model.bpmn.instance.TimerEventDefinition;
import org.camunda.bpm.model.bpmn.instance.UserTask;
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnEdge;
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnShape;
import org.camunda.bpm.model.bpmn.instance.dc.Bounds;
import org.camunda.bpm.model.bpmn.instance.di.Waypoint;
import org.junit.Test;

import pt.bratevex.dif.startup.DIFStartup;
import pt.bratevex.dif.workflow.bpmn.WorkflowBPMNGenerator;

/**
 * The BPMN diagram of the timed workflow of the tests: states, user and automatic actions, timed
 * actions, a mail step, a sub-process and a prevent flow step.
 */
public class WorkflowBPMNTest {

	@Test
	public void diagramReadsBackWithAShapeForEachNode() throws Exception {
		DIFStartup.start();
		WorkflowBPMNGenerator generator = WorkflowBPMNGenerator.getInstance(WorkflowManager.getInstance().getWorkflow("Timed").getActiveDefinition());
		// The XML goes through UTF-8 bytes and the parser, which fails on malformed XML;
		// validateModel then checks it against the BPMN schema.
		BpmnModelInstance model = Bpmn.readModelFromStream(new ByteArrayInputStream(generator.getXML().getBytes(StandardCharsets.UTF_8)));
		Bpmn.validateModel(model);

		Set<String> shapes = new HashSet<String>();
		for (BpmnShape shape : model.getModelElementsByType(BpmnShape.class)) {
			shapes.add(shape.getBpmnElement().getId());
		}
		Set<String> nodes = new HashSet<String>();
		for (FlowNode node : model.getModelElementsByType(FlowNode.class)) {
			nodes.add(node.getId());
		}
		// Shapes are matched to nodes by element id; the message prints both sets so a failure
		// shows which ids lack a shape.
		assertTrue(nodes + " " + shapes, shapes.containsAll(nodes));
		assertTrue(nodes.toString(), nodes.containsAll(Set.of("waiting", "listening", "calendar", "done", "checking", "checked")));
		assertFalse("UserTask", model.getModelElementsByType(UserTask.class).isEmpty());
		assertFalse("SendTask", model.getModelElementsByType(SendTask.class).isEmpty());
		assertEquals(1, model.getModelElementsByType(SubProcess.class).size());
		assertFalse("TimerEventDefinition", model.getModelElementsByType(TimerEventDefinition.class).isEmpty());
		assertEquals(Map.of("C", "Clerk"), generator.getActors());
		assertEquals(Map.of("waiting", "A"), generator.getStateAliases());

		for (BpmnEdge edge : model.getModelElementsByType(BpmnEdge.class)) {
			SequenceFlow flow = (SequenceFlow) edge.getBpmnElement();
			// The waypoints are copied into a list to take the last one, where the edge meets its
			// target.
			Waypoint end = new ArrayList<Waypoint>(edge.getWaypoints()).get(edge.getWaypoints().size() - 1);
			// The cast requires each flow target to have a shape, which the check above already
			// demands.
			Bounds target = ((BpmnShape) flow.getTarget().getDiagramElement()).getBounds();
			// One unit of slack on each side absorbs rounding; a target at x 100 with width 40
			// accepts an end x from 99 to 141.
			assertTrue(flow.getId() + " ends at " + flow.getTarget().getId(), end.getX() >= target.getX() - 1 && end.getX() <= target.getX() + target.getWidth() + 1
					&& end.getY() >= target.getY() - 1 && end.getY() <= target.getY() + target.getHeight() + 1);
		}
	}
}
