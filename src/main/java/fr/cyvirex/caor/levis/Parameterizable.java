/*
 * Declares a contract for listing, reading, describing and setting named parameters, and for
 * offering candidate values for each name.
 */
package fr.cyvirex.caor.levis;

public interface Parameterizable {
	public String[] getParameters();
	public Object getParameter(String name);
	/**
	 * The broad throws clause lets implementations reject an unknown name or invalid value with
	 * any exception.
	 */
	public void setParameter(String name,Object parameter) throws Exception;
	public String getParameterDescription(String parameterName);
	public Object[] getPossibleValues(String name);
}
