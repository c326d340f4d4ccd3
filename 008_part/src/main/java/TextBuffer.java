class TextBuffer{
    byte version;
    StringBuffer buffer;
    int count;
    boolean ready;
    
    public TextBuffer(){
        buffer = new StringBuffer();
        // Every new buffer starts empty and at version 1; count stays 0 and ready stays false.
        version = 1;
    }

}
