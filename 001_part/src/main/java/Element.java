/**
 * Base for on-screen elements: position, size, parent link, visibility and a next link that chains
 * siblings, with do-nothing hooks for keys, painting, loading and updates that subclasses
 * override.
 */
public abstract class Element extends Component{
    public short posX;
    public short posY;
    public short width;
    public short height;
    public Widget parentWidget;
    public boolean visible;
    public Element next;
    public Element(){
        super();
        visible = true;
    }
    
    public Element getTarget() {
        return this;
    }
    
    public boolean handleKey(Element elem, int key, int event) {
        return false;
    }
    
    public boolean handleAction(Element elem, int key, int event) {
        return false;
    }
    
    public abstract void paint(Sprite sprite);
    
    public void onLoad(){
        
    }
    
    public void update(){
        
    }
    
    public void releaseFocus(boolean visible) {
        // Only hiding matters: if the hidden element is the session screen's focusTarget, the
        // screen is refocused; showing never moves focus.
        if (!visible){
            Widget screen = Engine.session.screen;
            if (screen.focusTarget == this){
                Engine.refocus(screen);
            }
        }
    }
}
