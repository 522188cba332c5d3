package com.brisabex.realityvision.android.data;

import com.brisabex.realityvision.ws.rs.data.CameraInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

/**
 * Extremely light-weight browseable tree node.
 * 
 * A tree node has a parent, (is) and object,
 * and child nodes.
 */
public class BrowseTreeNode {
    private BrowseTreeNode parent;
    private Object object;
    private Vector<BrowseTreeNode> leafNodes;
    private Vector<BrowseTreeNode> childNodes;

    /**
     * Generates a tree of {@link BrowseTreeNode}s from a 
     * flat list of motion jpeg sources.
     * 
     * @param sources The list of sources to show in the tree.
     * @return The top-most list of items to show in the tree.
     */
    public static List<BrowseTreeNode> createTree(List<MotionJpegSource> sources) {
        Collections.sort(sources, new LocationComparator());
        
        BrowseTreeNode root = new BrowseTreeNode(null, ""); 
        for (MotionJpegSource source : sources) {
            
            CameraInfo cameraInfo = source.getCameraInfo();
            BrowseTreeNode top = root;
            
            String tier1Category = cameraInfo.getCountry().trim();
            String tier2Category = cameraInfo.getProvince().trim();
            String tier3Category = cameraInfo.getCity().trim();

            if (!tier1Category.equals("") && !tier2Category.equals("") && !tier3Category.equals("")) {
                BrowseTreeNode tier1Node = top.addChildIfNotExists(tier1Category);
                BrowseTreeNode tier2Node = tier1Node.addChildIfNotExists(tier2Category);
                BrowseTreeNode tier3Node = tier2Node.addChildIfNotExists(tier3Category);
                
                tier3Node.addLeaf(source);
            } else if (!tier1Category.equals("") && !tier2Category.equals("")) {
                BrowseTreeNode tier1Node = top.addChildIfNotExists(tier1Category);
                BrowseTreeNode tier2Node = tier1Node.addChildIfNotExists(tier2Category);
                
                tier2Node.addLeaf(source);
            } else if (!tier1Category.equals("")) {
                BrowseTreeNode tier1Node = top.addChildIfNotExists(tier1Category);
                
                tier1Node.addLeaf(source);
            } else {
                top.addLeaf(source);
            }
        }
        
        return root.getChildren();
    }

    private BrowseTreeNode(BrowseTreeNode parent, Object object) {
        this.parent = parent;
        this.object = object;
        this.leafNodes = new Vector<BrowseTreeNode>();
        this.childNodes = new Vector<BrowseTreeNode>();
    }
    
    public Object getObject() {
        return object;
    }

    /**
     * Returns a list of children underneath this node.
     * The children are guaranteed to be first the child nodes,
     * and then the leaf nodes.
     * 
     * Currently, the semantics of the returned List are not defined.
     * @return The children, in child node -> leaf node order.
     */
    public List<BrowseTreeNode> getChildren() {
        ArrayList<BrowseTreeNode> list = new ArrayList<BrowseTreeNode>(getChildCount());
        list.addAll(childNodes);
        list.addAll(leafNodes);
        return list;
    }

    private int getChildCount() {
        return leafNodes.size() + childNodes.size();
    }
    
    /**
     * Returns the first child with the specified name, if it exists.
     * 
     * @param name The name of the node.
     * @return The first child with this name, or null if no children
     *      with this name exist.
     */
    public BrowseTreeNode getChildByName(String name) {
        BrowseTreeNode node;
        for (int i = 0; i < childNodes.size(); i++) {
            node = childNodes.elementAt(i);                
            if (name.equals(node.toString())) {
                return node;
            }
        }
        return null;
    }
    
    /**
     * Adds a child if a child with the specified name does not exist.
     * 
     * @param name The name of the node to add.
     * @return The node with the specified name.
     */
    public BrowseTreeNode addChildIfNotExists(String name) {
        BrowseTreeNode node = getChildByName(name);
        
        if (node == null) {
            node = new BrowseTreeNode(this, name);
            childNodes.addElement(node);
        }
            
        return node;
    }
    
    public void addChild(BrowseTreeNode node) {
        childNodes.addElement(node);
    }

    public void addLeaf(MotionJpegSource source) {
        leafNodes.addElement(new BrowseTreeNode(this, source));
    }

    public BrowseTreeNode getParent() {
        return parent;
    }

    @Override
    public String toString() {
        return (getObject() != null) ? getObject().toString() : ""; 
    }
    
    private static class LocationComparator implements Comparator<MotionJpegSource> {

        @Override
        public int compare(MotionJpegSource source1, MotionJpegSource source2) {
            CameraInfo camera1 = source1.getCameraInfo();
            CameraInfo camera2 = source2.getCameraInfo();

            int result = camera1.getCountry().compareTo(camera2.getCountry());
            if (result == 0) {
                result = camera1.getProvince().compareTo(camera2.getProvince());
                if (result == 0) {
                    result = camera1.getCity().compareTo(camera2.getCity());
                    if (result == 0) {
                        result = camera1.getCaption().compareTo(camera2.getCaption());
                    }
                }
            }

            return result;
        }
        
    }
}
