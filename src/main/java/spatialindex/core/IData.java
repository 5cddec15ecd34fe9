/*
 * An entry with only an identifier, handed to IVisitor.visitData during tree walks.
 */
package spatialindex.core;

public interface IData extends IEntry {
}
