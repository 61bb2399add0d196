/*
 * Holds the configured description of an element type: naming, class to instantiate, role flags,
 * version, message and request names, static config file and image name. The factory fills the
 * setters in from the component configuration. Identity, hashing and ordering use only namespace
 * and name, so two types with the same name in the same namespace count as the same type whatever
 * their other settings.
 */
package com.melrelia.causetree.element.factory.provider;

import com.melrelia.causetree.element.api.ElementType;
import com.melrelia.common.utils.NodeType;
import com.melrelia.common.utils.Version;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

public class ElementTypeImpl implements ElementType{

	private String namespace;
	private String name;
	private String descriptionPath;
	private String classPath;
	private boolean rootType;
	private boolean leafType;
	private boolean senderType;
	private boolean receiverType;
	private boolean activatableType;
	private Version version;
	
	/**
	 * Message and request collections default to empty sets so callers can iterate them when the
	 * configuration listed none.
	 */
	private Collection<String> outgoings = Collections.emptySet();
	private Collection<String> incommings = Collections.emptySet();
	
	private Collection<String> requests = Collections.emptySet();
	
	private String staticConfigFile;
	private String typeImageName;
	
	@Override
	public String getNamespace(){
		return this.namespace;
	}
	
	public void setNamespace( String namespace){
		this.namespace = namespace;
	}
	
	@Override
	public String getName(){
		return this.name;
	}
	
	public void setName( String name){
		this.name = name;
	}
	
	public String getDescriptionPath(){
		return this.descriptionPath;
	}
	
	public void setDescriptionPath( String path){
		this.descriptionPath = path;
	}
	
	@Override
	public String getClassPath(){
		return this.classPath;
	}
	
	public void setClassPath( String path){
		this.classPath = path;
	}
	
	@Override
	public boolean isRootType(){
		return this.rootType;
	}
	
	public void setRootType( boolean rootType){
		this.rootType = rootType;
	}
	
	@Override
	public boolean isLeafType (){
		return this.leafType;
	}
	
	public void setLeafType ( boolean leafType){
		this.leafType = leafType;
	}
	
	@Override
	public boolean isReceiverType(){
		return this.receiverType;
	}
	
	public void setReceiverType( boolean interactiveType){
		this.receiverType = interactiveType;
	}
	
	public boolean isSenderType(){
		return this.senderType;
	}
	
	public void setSenderType( boolean actionType){
		this.senderType = actionType;
	}
	
	public boolean isActivatableType(){
		return this.activatableType;
	}
	
	public void setActivatableType( boolean activatableType){
		this.activatableType = activatableType;
	}
	
	/**
	 * Passes the raw string to the Version constructor, replacing any version set before.
	 */
	public void setVersionAsString(String version){
		this.version = new Version(version);
	}
	
	public Version getVersion(){
		return this.version;
	}
	
	public void setVersion(Version version){
		this.version = version;
	}
	
	@Override
	public Collection<String> getOutgoings(){
		return outgoings;
	}
	
	public void setOutgoingConnections( Collection<String> outgoings){
		this.outgoings = outgoings;
	}
	
	@Override
	public Collection<String> getIncommings(){
		return incommings;
	}
	
	public void setIncommingConnections( Collection<String> incommings){
		this.incommings = incommings;
	}

    @Override
    public Collection<String> getRequests() {
        return requests;
    }


    public void setRequests(Collection<String> requests) {
        this.requests = requests;
    }
	
	public String getStaticConfigFile(){
		return staticConfigFile;
	}
	
	public void setStaticConfigFile( String staticConfigFile){
		this.staticConfigFile = staticConfigFile;
	}
	
	/**
	 * True only for a non-null, non-empty file name.
	 */
	public boolean hasStaticConfigs(){
		if( staticConfigFile != null && !staticConfigFile.isEmpty()){
			return true;
		}
		
		return false;
	}

    public String getTypeImageName() {
        return typeImageName;
    }
    
	public void setTypeImageName(String editorImage){
		this.typeImageName = editorImage;
	}
	
	@Override
	public String toString() {
		return "name:"+name+", namespace:"+namespace;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so a different ElementType implementation with the same name and
		// namespace is never equal to this one, although compareTo gives 0 for it.
		if (getClass() != obj.getClass())
			return false;
		ElementType other = (ElementType) obj;
		if ( Objects.equals(name, other.getName())
		  && Objects.equals(namespace, other.getNamespace())
			) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, namespace);
	}

	public String getType (){
		return "element";
	}

	@Override
	public int compareTo(NodeType node) {
		// Orders by the string namespace:name, e.g. core:Alpha before core:Beta and core:Zeta
		// before ui:Alpha; a null namespace or name is concatenated as the text null.
		String ownKey = this.getNamespace() + ":" + getName();
		String otherKey = node.getNamespace() +":" + node.getName();
		return ownKey.compareTo(otherKey);
	}

}
