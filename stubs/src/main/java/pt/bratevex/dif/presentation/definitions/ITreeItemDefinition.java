package pt.bratevex.dif.presentation.definitions;

/**
 * Stand-in for the framework's tree item.
 */
public interface ITreeItemDefinition {

}
