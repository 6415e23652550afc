package es.dravaza.conanmobile.common;

/**
 * Interfaz para implementación de cartelería de progreso.
 * 
 */
public interface Progressable {

	/**
	 * Nuevo estado.
	 * @param data Array con la información de estado.
	 */
	public abstract void newStatus(int ... data);
}
