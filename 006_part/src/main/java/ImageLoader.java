/*
 * Loads the game's pictures into public Image fields that other code reads directly. Most groups
 * come from a pair of resources. A .txt index is read by readInfoFile into (offset, length) pairs,
 * and a .dat blob is read whole into one byte array; each Image is then decoded from that array in
 * a fixed sequence. A running counter walks the index entries, so the order of assignments in each
 * loader must match the order of entries in its index. Most loaders return at once when a guard
 * field is already set, and loadGameImages chains the enemy, character and fire loaders; a few
 * pictures come straight from PNG paths. getFrameWidth and getFrameHeight read frame 0 of the
 * enemy images, so loadEnemyImages must run before them.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ImageLoader 
{
    private int createCount = 0;
    public Image imgBG;
    public Image imgHud;
    public Image imgTitle;
    public Image imgLogo;
    public Image imgFont;
    public Image imgEtc;
    public Image imgMenu;
    public Image[][] player;  //角色图片
    public Image imgGun;
    public Image[] imgFire;
    public Image[] imgSmoke;
    public Image[] imgSpark;
    public Image imgFlash;
    public Image imgEMP;
    public Image[] imgItem2;
    public Image[] imgItemEx;
    public Image[] enemy1;
    public Image[] enemy2;
    public Image[] enemy3;
    public Image[] enemy4;
    public Image[] enemy5;
    public Image[] enemy6;
    public Image enemy7;
    public Image[] enemy8;
    public Image[] enemy9;
    public Image[] enemy10;
    public Image enemy11;
    public Image enemy12;
    /**
     * Eleven images filled in two runs from em.dat: slots 0 to 5 before enemy19, and slots 6 to 10
     * after it.
     */
    public Image[] enemy13;
    public Image[] enemy14;
    public Image[] enemy15;
    public Image[] enemy16;
    public Image[] enemy17;
    /**
     * Five rows of two images, filled row by row from consecutive em.dat entries.
     */
    public Image[][] enemy18;
    public Image[] enemy19;
    /**
     * Four rows of three images, filled row by row right after enemy18.
     */
    public Image[][] enemy20;
    public Image[] enemy21;
    public Image[] item;
    public Image[] itemEx;
    /**
     * Allocated here rather than in a loader; loadGameImages fills both slots from separate PNG
     * files.
     */
    public Image[] imgWarn = new Image[2];
    public Image[] imgDungeon2d;
    public Image imgDunFloor;
    public Image imgDunWall;
    public Image[] imgDunDoor;
    public Image[] imgDungeonGate;
    public Image[] imgDunObj2d;
    /**
     * Two rows of two images; each row takes two consecutive 2d.dat entries.
     */
    public Image[][] imgDunMap2d;
    public Image[] imgBoss;
    /**
     * Two rows of six images, decoded before imgBoss even though it is declared after it.
     */
    public Image[][] imgBossEx;
    public Image imgEfire;
    public Image[] imgBurn;
    public Image[] imgSmallFire;
    public Image[] imgDungeon3d;
    public Image[] imgDunObj3d;
    public Image[] imgObjEx3d;
    /**
     * Three rows of two images; each row takes two consecutive 3d.dat entries.
     */
    public Image[][] imgDunMap3d;

    public ImageLoader(){
    }

    /**
     * Decodes six images from etc.dat entries 0 to 5 and one from menu.png. There is no guard, so
     * each call decodes again and replaces the fields. index is declared outside the try so the
     * error message shows which entry failed.
     */
    public void loadEtcImages(){
        int index = 0;
        try
        {
            // If the index cannot be read, info is null, and info.length then throws inside the
            // try, so the failure lands in the catch below.
            int[][] info = readInfoFile("/etc.txt");
            InputStream inputStream = this.getClass().getResourceAsStream("/etc.dat");
            // The buffer size is the last entry's offset plus its length, which assumes that entry
            // reaches furthest into the blob. A last entry at offset 900 with length 100 gives a
            // 1000-byte buffer.
            byte[] bytes = new byte[info[info.length - 1][0] + info[info.length - 1][1]];
            // The whole buffer is filled before decoding, even when the stream returns it in
            // several chunks.
            new DataInputStream(inputStream).readFully(bytes);

            // Entries are consumed strictly in sequence, so etc.txt must list these six images in
            // exactly this order.
            imgEtc = Image.createImage(bytes, info[index][0], info[index][1]);
            index++;
            imgFont = Image.createImage(bytes, info[index][0], info[index][1]);
            index++;

            imgBG = Image.createImage(bytes, info[index][0], info[index][1]);
            index++;
            imgHud = Image.createImage(bytes, info[index][0], info[index][1]);
            index++;
            imgTitle = Image.createImage(bytes, info[index][0], info[index][1]);
            index++;
            imgLogo = Image.createImage(bytes, info[index][0], info[index][1]);
            // Read from its own PNG resource, not from the etc.dat blob.
            imgMenu = Image.createImage("/menu.png");
            // Releasing the buffer before System.gc lets the raw bytes be reclaimed once the
            // images are decoded.
            bytes = null;
            System.gc();
            inputStream.close();
        }
        catch(Exception e)
        {
            System.out.println("byte create err"+ e+index);
        }
    }

    /**
     * Runs the enemy, character and fire loaders in that order, with System.gc between them, then
     * reads the two warning PNGs. Each loader catches its own exceptions, so one failing does not
     * stop the next, and the catch here only sees failures of the warning images. Repeat calls
     * skip groups that are already loaded through their guards, but the warning images are decoded
     * again each time.
     */
    public void loadGameImages(int stage){
        try
        {
            loadEnemyImages();
            System.gc();

            loadCharImages();
            System.gc();
            loadFireImages();
            System.gc();
            imgWarn[0] = Image.createImage("/warning0.png");

            imgWarn[1] = Image.createImage("/warning1.png");
        }
        catch(Exception e)
        {
            System.out.println("gameImage load err:"+ e);
        }
    }

    /**
     * The guard imgEfire is set only after the first decode succeeds. If an earlier attempt failed
     * before that point, the field is still null, and the next call allocates fresh arrays and
     * tries again. Ten emfire2.dat entries are used: imgEfire, two small fire images, then seven
     * burn frames.
     */
    public void loadEmFireImages()
    {
        if(imgEfire != null)
        {
            return;
        }
        int[][] info = readInfoFile("/emfire2.txt");
        imgBurn = new Image[7];
        imgSmallFire = new Image[2];

        try
        {
            InputStream inputstream = this.getClass().getResourceAsStream("/emfire2.dat");
            byte[] buf = new byte[info[info.length - 1][0] + info[info.length - 1][1]];
            // readFully throws EOFException if emfire2.dat is shorter than the size computed from
            // the index, and the catch below reports it.
            new DataInputStream(inputstream).readFully(buf);
            inputstream.close();
            int imgCnt = 0;
            imgEfire = Image.createImage(buf, info[imgCnt][0], info[imgCnt][1]);
            imgCnt++;

            imgSmallFire[0] = Image.createImage(buf, info[imgCnt][0], info[imgCnt][1]);
            imgCnt++;
            imgSmallFire[1] = Image.createImage(buf, info[imgCnt][0], info[imgCnt][1]);
            imgCnt++;

            // Burn frames take entries 3 to 9, one per array slot.
            for(int i = 0; i < imgBurn.length; i++)
            {
                imgBurn[i] = Image.createImage(buf, info[imgCnt][0], info[imgCnt][1]);
                imgCnt++;
            }

            buf = null;
        }
        catch(Exception e)
        {
            System.out.println("fireImage load err:"+ e);
        }
    }

    /**
     * Decodes fifteen 2d.dat entries in this order: imgDungeon2d (3), imgDunMap2d (4, row by row),
     * imgDunObj2d (2), imgDunFloor, imgDunWall, imgDunDoor (2) and imgDungeonGate (2).
     */
    public void loadDungeon2dImages()
    {
        // The guard checks imgDungeon2d, which is allocated before the try. If decoding later
        // throws, the array stays non-null, and later calls return here without retrying.
        if(imgDungeon2d != null)
        {
            return;
        }
        int[][] info = readInfoFile("/2d.txt");
        // Dropping the old references before System.gc lets any earlier arrays be reclaimed before
        // new ones are allocated.
        imgDungeon2d = null;
        imgDunMap2d = null;
        imgDunObj2d = null;
        imgDungeonGate = null;
        imgDunDoor = null;
        System.gc();
        imgDungeon2d = new Image[3];
        imgDunMap2d = new Image[2][2];
        imgDunObj2d = new Image[2];
        imgDungeonGate = new Image[2];
        imgDunDoor = new Image[2];
        int createCnt = 0;
        try
        {
            InputStream inputstream = this.getClass().getResourceAsStream("/2d.dat");
            byte[] buf = new byte[info[info.length - 1][0] + info[info.length - 1][1]];
            new DataInputStream(inputstream).readFully(buf);
            inputstream.close();
            int jndCnt = 0;
            imgDungeon2d[0] = Image.createImage(buf, info[jndCnt][0], info[jndCnt][1]);
            jndCnt++;
            imgDungeon2d[1] = Image.createImage(buf, info[jndCnt][0], info[jndCnt][1]);
            jndCnt++;
            imgDungeon2d[2] = Image.createImage(buf, info[jndCnt][0], info[jndCnt][1]);
            jndCnt++;
            int i = 0;
            // Each row takes two consecutive entries: row 0 uses entries 3 and 4, and row 1 uses 5
            // and 6.
            while(i < imgDunMap2d.length)
            {
                imgDunMap2d[i][0] = Image.createImage(buf, info[jndCnt][0], info[jndCnt][1]);
                jndCnt++;
                imgDunMap2d[i][1] = Image.createImage(buf, info[jndCnt][0], info[jndCnt][1]);
                jndCnt++;
                i++;
            }
            imgDunObj2d[0] = Image.createImage(buf, info[jndCnt][0], info[jndCnt][1]);
            jndCnt++;
            imgDunObj2d[1] = Image.createImage(buf, info[jndCnt][0], info[jndCnt][1]);
            jndCnt++;
            imgDunFloor = Image.createImage(buf, info[jndCnt][0], info[jndCnt][1]);
            jndCnt++;
            imgDunWall = Image.createImage(buf, info[jndCnt][0], info[jndCnt][1]);
            jndCnt++;
            imgDunDoor[0] = Image.createImage(buf, info[jndCnt][0], info[jndCnt][1]);
            jndCnt++;
            imgDunDoor[1] = Image.createImage(buf, info[jndCnt][0], info[jndCnt][1]);
            jndCnt++;
            imgDungeonGate[0] = Image.createImage(buf, info[jndCnt][0], info[jndCnt][1]);
            jndCnt++;
            // This is entry 14, the last one used, so 2d.txt must list at least fifteen entries in
            // this order.
            imgDungeonGate[1] = Image.createImage(buf, info[jndCnt][0], info[jndCnt][1]);
            buf = null;
            System.gc();
        }
        catch(Exception e)
        {
            System.out.println("2d dungun img load err:"+ e + " createCnt");
        }
    }

    /**
     * Guarded like the 2D loader by its first array, which is allocated before the try. createCnt
     * serves both as the entry index and as the count printed on failure, so the log shows how
     * many images were decoded before the error. Nineteen entries are used: 3 for imgDungeon3d, 6
     * map tiles, 6 objects and 4 for imgObjEx3d.
     */
    public void loadDungeon3dImages()
    {
        System.out.println("1");
        if(imgDungeon3d != null){
            return;
        }
        System.out.println("2");
        int[][] info = readInfoFile("/3d.txt");
        imgDungeon3d = null;
        imgDunMap3d = null;
        imgDunObj3d = null;
        imgObjEx3d = null;
        System.gc();
        imgDungeon3d = new Image[3];
        imgDunMap3d = new Image[3][2];
        imgDunObj3d = new Image[6];
        imgObjEx3d = new Image[4];
        int createCnt = 0;
        try
        {
            InputStream inputstream = this.getClass().getResourceAsStream("/3d.dat");
            byte[] buf = new byte[info[info.length - 1][0] + info[info.length - 1][1]];
            new DataInputStream(inputstream).readFully(buf);
            inputstream.close();

            imgDungeon3d[0] = Image.createImage(buf, info[createCnt][0], info[createCnt][1]);
            createCnt++;
            imgDungeon3d[1] = Image.createImage(buf, info[createCnt][0], info[createCnt][1]);
            createCnt++;
            imgDungeon3d[2] = Image.createImage(buf, info[createCnt][0], info[createCnt][1]);
            createCnt++;

            // Map rows take entries 3 to 8 in pairs. imgDunObj3d then starts at entry 9, and
            // imgObjEx3d at entry 15.
            for(int i = 0; i < imgDunMap3d.length; i++)
            {
                imgDunMap3d[i][0] = Image.createImage(buf, info[createCnt][0], info[createCnt][1]);
                createCnt++;
                imgDunMap3d[i][1] = Image.createImage(buf, info[createCnt][0], info[createCnt][1]);
                createCnt++;
            }

            for(int i = 0; i < imgDunObj3d.length; i++)
            {
                imgDunObj3d[i] = Image.createImage(buf, info[createCnt][0], info[createCnt][1]);
                createCnt++;
            }

            for(int i = 0; i < imgObjEx3d.length; i++)
            {
                imgObjEx3d[i] = Image.createImage(buf, info[createCnt][0], info[createCnt][1]);
                createCnt++;
            }

            buf = null;
            System.gc();
        }
        catch(Exception e)
        {
            System.out.println("3d dungun img load err:"+ e + createCnt);
        }
    }

    /**
     * Here createCnt is a stage marker rather than an index. It stays 0 while the files are read,
     * becomes 1 during imgBossEx and 2 during imgBoss, so the error log shows which group failed;
     * unnCnt is what walks the entries. imgBossEx is allocated before the try and acts as the
     * guard, so a failed load is not retried.
     */
    public void loadUnnImages()
    {
        if(imgBossEx != null)
        {
            return;
        }
        int[][] info = readInfoFile("/un.txt");
        imgBoss = new Image[5];
        imgBossEx = new Image[2][6];
        int createCnt = 0;
        try
        {
            InputStream inputstream = this.getClass().getResourceAsStream("/un.dat");
            byte[] buf = new byte[info[info.length - 1][0] + info[info.length - 1][1]];
            new DataInputStream(inputstream).readFully(buf);
            inputstream.close();
            int unnCnt = 0;
            createCnt = 1;
            // Two rows of six take entries 0 to 11, so imgBoss uses entries 12 to 16 and un.txt
            // needs at least seventeen entries.
            for(int i = 0; i < imgBossEx.length; i++)
            {
                imgBossEx[i][0] = Image.createImage(buf, info[unnCnt][0], info[unnCnt][1]);
                unnCnt++;
                imgBossEx[i][1] = Image.createImage(buf, info[unnCnt][0], info[unnCnt][1]);
                unnCnt++;
                imgBossEx[i][2] = Image.createImage(buf, info[unnCnt][0], info[unnCnt][1]);
                unnCnt++;
                imgBossEx[i][3] = Image.createImage(buf, info[unnCnt][0], info[unnCnt][1]);
                unnCnt++;
                imgBossEx[i][4] = Image.createImage(buf, info[unnCnt][0], info[unnCnt][1]);
                unnCnt++;
                imgBossEx[i][5] = Image.createImage(buf, info[unnCnt][0], info[unnCnt][1]);
                unnCnt++;
            }
            createCnt = 2;
            for(int i = 0; i < imgBoss.length; i++)
            {
                imgBoss[i] = Image.createImage(buf, info[unnCnt][0], info[unnCnt][1]);
                unnCnt++;
            }

            buf = null;
            System.gc();
        }
        catch(Exception e)
        {
            System.out.println("unn image load err:"+ e + "." + createCnt);
        }
    }

    /**
     * Returns the width of frame 0 for an enemy type. Types 0 to 11, 13 and 16 read the field
     * numbered one higher, while types 17, 20 and 21 read enemy15, enemy16 and enemy21. Types with
     * no branch, such as 12, 14, 15, 18 and 19, return the default 3. The matching field must
     * already be filled by loadEnemyImages, or the dereference throws NullPointerException.
     */
    public int getFrameWidth(int type){
        int size = 3;
        if(type == 0){
            size = enemy1[0].getWidth();
        }else if(type == 1){
            size = enemy2[0].getWidth();
        }else if(type == 2){
            size = enemy3[0].getWidth();
        }else if(type == 3){
            size = enemy4[0].getWidth();
        }else if(type == 4){
            size = enemy5[0].getWidth();
        }else if(type == 5){
            size = enemy6[0].getWidth();
        }else if(type == 6){
            size = enemy7.getWidth();
        }else if(type == 7){
            size = enemy8[0].getWidth();
        }else if(type == 8){
            size = enemy9[0].getWidth();
        }else if(type == 9){
            size = enemy10[0].getWidth();
        }else if(type == 10){
            size = enemy11.getWidth();
        }else if(type == 11){
            size = enemy12.getWidth();
        }else if(type == 13){
            size = enemy14[0].getWidth();
        }else if(type == 16){
            size = enemy17[0].getWidth();
        }else if(type == 17){
            size = enemy15[0].getWidth();
        }else if(type == 20){
            size = enemy16[0].getWidth();
        }else if(type == 21){
            size = enemy21[0].getWidth();
        }
        return size;
    }

    /**
     * Uses the same type-to-field mapping and default of 3 as getFrameWidth, but returns the
     * height of frame 0. The two methods must be changed together to keep the mappings matched.
     */
    public int getFrameHeight(int type){
        int size = 3;
        if(type == 0)
        {
            size = enemy1[0].getHeight();
        }
        else
        if(type == 1)
        {
            size = enemy2[0].getHeight();
        }
        else
        if(type == 2)
        {
            size = enemy3[0].getHeight();
        }
        else
        if(type == 3)
        {
            size = enemy4[0].getHeight();
        }
        else
        if(type == 4)
        {
            size = enemy5[0].getHeight();
        }
        else
        if(type == 5)
        {
            size = enemy6[0].getHeight();
        }
        else
        if(type == 6)
        {
            size = enemy7.getHeight();
        }
        else
        if(type == 7)
        {
            size = enemy8[0].getHeight();
        }
        else
        if(type == 8)
        {
            size = enemy9[0].getHeight();
        }
        else
        if(type == 9)
        {
            size = enemy10[0].getHeight();
        }
        else
        if(type == 10)
        {
            size = enemy11.getHeight();
        }
        else
        if(type == 11)
        {
            size = enemy12.getHeight();
        }
        else
        if(type == 13)
        {
            size = enemy14[0].getHeight();
        }
        else
        if(type == 16)
        {
            size = enemy17[0].getHeight();
        }
        else
        if(type == 17)
        {
            size = enemy15[0].getHeight();
        }
        else
        if(type == 20)
        {
            size = enemy16[0].getHeight();
        }
        else
        if(type == 21)
        {
            size = enemy21[0].getHeight();
        }
        return size;
    }

    /**
     * Reads one big-endian int count, then count pairs of ints giving each image's offset and
     * length in the matching .dat file. A file with count 3 is therefore 4 + 3 * 8 = 28 bytes. Any
     * exception is printed and turns into a null return, whether from a missing resource, where
     * readInt on a null stream throws, from a short file, or from a negative count failing at the
     * array allocation.
     */
    public int[][] readInfoFile(String inputPath)
    {
        try
        {
            int pos = 0;
            InputStream inputstream = getClass().getResourceAsStream(inputPath);
            DataInputStream datainputstream = new DataInputStream(inputstream);
            int count = datainputstream.readInt();
            int[][] info = new int[count][2];

            for(int i = 0; i < count; i++)
            {
                // Column 0 is the offset and column 1 the length, which is the argument order
                // Image.createImage(byte[], int, int) takes.
                info[i][0] = datainputstream.readInt();
                info[i][1] = datainputstream.readInt();
            }

            inputstream.close();
            return info;
        }
        catch(Exception e)
        {
            System.out.println("info file create err:"+ e + ".");
        }
        return null;
    }

    /**
     * player is allocated before the try and acts as the guard, so a failed decode is not retried
     * by later calls. step becomes 1 once chr.dat has been read, so a log ending in .0 means the
     * data never arrived. Fourteen entries are used: nine player frames row by row, then two
     * imgItem2 images and three imgItemEx images.
     */
    private void loadCharImages()
    {
        if(player != null)
        {
            return;
        }

        player = new Image[3][3];
        imgItem2 = new Image[2];
        imgItemEx = new Image[3];
        int[][] info = readInfoFile("/chr.txt");
        int step = 0;

        try
        {
            InputStream inputstream = this.getClass().getResourceAsStream("/chr.dat");
            byte[] buf = new byte[info[info.length - 1][0] + info[info.length - 1][1]];
            new DataInputStream(inputstream).readFully(buf);
            inputstream.close();
            step = 1;
            int index = 0;
            // player[row][col] takes entry row * 3 + col; for example, player[1][2] uses entry 5,
            // and the item images start at entry 9.
            for(int row = 0; row < player.length; row++){
                for(int col = 0; col < player[0].length; col++){
                    player[row][col] = Image.createImage(buf, info[index][0], info[index][1]);
                    index++;
                }
            }

            imgItem2[0] = Image.createImage(buf, info[index][0], info[index][1]);
            index++;
            imgItem2[1] = Image.createImage(buf, info[index][0], info[index][1]);

            index++;
            imgItemEx[0] = Image.createImage(buf, info[index][0], info[index][1]);
            index++;
            imgItemEx[1] = Image.createImage(buf, info[index][0], info[index][1]);
            index++;
            imgItemEx[2] = Image.createImage(buf, info[index][0], info[index][1]);
            buf = null;
            System.gc();
            return;
        }
        catch(Exception e)
        {
            System.out.println("chr image create err:"+ e + "." + step);
        }
    }

    /**
     * The guard imgGun is set only after its decode succeeds, so a failure before that point lets
     * a later call retry. fire.dat provides fourteen entries, with entry 0 decoded into imgGun
     * first.
     */
    private void loadFireImages()
    {
        if(imgGun != null)
        {
            return;
        }
        int[][] info = readInfoFile("/fire.txt");
        imgFire = new Image[7];
        imgSmoke = new Image[2];
        imgSpark = new Image[2];
        int step = 0;
        try
        {
            InputStream inputstream = this.getClass().getResourceAsStream("/fire.dat");
            byte[] buf = new byte[info[info.length - 1][0] + info[info.length - 1][1]];
            new DataInputStream(inputstream).readFully(buf);
            inputstream.close();
            int index = 0;
            imgGun = Image.createImage(buf, info[index][0], info[index][1]);
            imgGun = Image.createImage("/data/gun.png");
            // The remaining entries start at 1: imgFire takes 1 to 7, imgSmoke 8 and 9, imgFlash
            // 10, imgEMP 11, and imgSpark 12 and 13.
            index = 1;
            for(int i = 0; i < imgFire.length; i++)
            {
                imgFire[i] = Image.createImage(buf, info[index][0], info[index][1]);
                index++;
            }

            for(int i = 0; i < imgSmoke.length; i++)
            {
                imgSmoke[i] = Image.createImage(buf, info[index][0], info[index][1]);
                index++;
            }

            imgFlash = Image.createImage(buf, info[index][0], info[index][1]);
            index++;

            imgEMP = Image.createImage(buf, info[index][0], info[index][1]);
            index++;

            imgSpark[0] = Image.createImage(buf, info[index][0], info[index][1]);
            index++;
            imgSpark[1] = Image.createImage(buf, info[index][0], info[index][1]);
            buf = null;
            System.gc();
        }
        catch(Exception e)
        {
            System.out.println("fire image create err:"+ e);
        }
    }

    /**
     * The guard is enemy1, which is allocated before the try, so a failure is not retried by later
     * calls. enemy7, enemy11 and enemy12 are single images and get no array here. em.txt must list
     * at least 83 entries, in the order decoded below.
     */
    private void loadEnemyImages()
    {
        if(enemy1 != null)
        {
            return;
        }

        enemy1 = new Image[2];
        enemy2 = new Image[2];
        enemy3 = new Image[2];
        enemy4 = new Image[2];
        enemy5 = new Image[7];
        enemy6 = new Image[2];
        enemy8 = new Image[2];
        enemy9 = new Image[2];
        enemy10 = new Image[2];
        enemy14 = new Image[4];
        enemy17 = new Image[2];
        enemy15 = new Image[2];
        enemy16 = new Image[4];
        enemy21 = new Image[4];
        enemy18 = new Image[5][2];
        enemy19 = new Image[8];
        enemy20 = new Image[4][3];
        enemy13 = new Image[11];

        int[][] info = readInfoFile("/em.txt");
        int step = 0;
        try
        {
            InputStream inputstream = this.getClass().getResourceAsStream("/em.dat");
            byte[] buf = new byte[info[info.length - 1][0] + info[info.length - 1][1]];
            new DataInputStream(inputstream).readFully(buf);
            inputstream.close();
            int index = 0;
            // Entries 0 to 25 cover enemy1 through enemy12 in field order, with enemy5 taking
            // seven of them (8 to 14) and enemy7 taking entry 17.
            enemy1[0] = Image.createImage(buf, info[index][0], info[index][1]);
            index++;
            enemy1[1] = Image.createImage(buf, info[index][0], info[index][1]);
            index++;
            enemy2[0] = Image.createImage(buf, info[index][0], info[index][1]);
            index++;
            enemy2[1] = Image.createImage(buf, info[index][0], info[index][1]);
            index++;
            enemy3[0] = Image.createImage(buf, info[index][0], info[index][1]);
            index++;
            enemy3[1] = Image.createImage(buf, info[index][0], info[index][1]);
            index++;
            enemy4[0] = Image.createImage(buf, info[index][0], info[index][1]);
            index++;
            enemy4[1] = Image.createImage(buf, info[index][0], info[index][1]);
            index++;
            enemy5[0] = Image.createImage(buf, info[index][0], info[index][1]);
            index++;
            enemy5[1] = Image.createImage(buf, info[index][0], info[index][1]);
            index++;
            enemy5[2] = Image.createImage(buf, info[index][0], info[index][1]);
            index++;
            enemy5[3] = Image.createImage(buf, info[index][0], info[index][1]);
            index++;
            enemy5[4] = Image.createImage(buf, info[index][0], info[index][1]);
            index++;
            enemy5[5] = Image.createImage(buf, info[index][0], info[index][1]);
            index++;
            enemy5[6] = Image.createImage(buf, info[index][0], info[index][1]);
            index++;
            enemy6[0] = Image.createImage(buf, info[index][0], info[index][1]);
            index++;
            enemy6[1] = Image.createImage(buf, info[index][0], info[index][1]);
            index++;
            enemy7 = Image.createImage(buf, info[index][0], info[index][1]);
            index++;
            enemy8[0] = Image.createImage(buf, info[index][0], info[index][1]);
            index++;
            enemy8[1] = Image.createImage(buf, info[index][0], info[index][1]);
            index++;
            enemy9[0] = Image.createImage(buf, info[index][0], info[index][1]);
            index++;
            enemy9[1] = Image.createImage(buf, info[index][0], info[index][1]);
            index++;
            enemy10[0] = Image.createImage(buf, info[index][0], info[index][1]);
            index++;
            enemy10[1] = Image.createImage(buf, info[index][0], info[index][1]);
            index++;
            enemy11 = Image.createImage(buf, info[index][0], info[index][1]);
            index++;
            enemy12 = Image.createImage(buf, info[index][0], info[index][1]);
            index++;
            // enemy14 starts at entry 26 (26 to 29). It is followed by enemy17 (30, 31), enemy15
            // (32, 33), enemy16 (34 to 37) and enemy21 (38 to 41), which is the entry order and
            // not the order of the field numbers.
            for(int i = 0; i < enemy14.length; i++)
            {
                enemy14[i] = Image.createImage(buf, info[index][0], info[index][1]);
                index++;
            }

            enemy17[0] = Image.createImage(buf, info[index][0], info[index][1]);
            index++;
            enemy17[1] = Image.createImage(buf, info[index][0], info[index][1]);
            index++;
            enemy15[0] = Image.createImage(buf, info[index][0], info[index][1]);
            index++;
            enemy15[1] = Image.createImage(buf, info[index][0], info[index][1]);
            index++;
            enemy16[0] = Image.createImage(buf, info[index][0], info[index][1]);
            index++;
            enemy16[1] = Image.createImage(buf, info[index][0], info[index][1]);
            index++;
            enemy16[2] = Image.createImage(buf, info[index][0], info[index][1]);
            index++;
            enemy16[3] = Image.createImage(buf, info[index][0], info[index][1]);
            index++;
            enemy21[0] = Image.createImage(buf, info[index][0], info[index][1]);
            index++;
            enemy21[1] = Image.createImage(buf, info[index][0], info[index][1]);
            index++;
            enemy21[2] = Image.createImage(buf, info[index][0], info[index][1]);
            index++;
            enemy21[3] = Image.createImage(buf, info[index][0], info[index][1]);
            index++;
            // enemy18 takes entries 42 to 51 and enemy20 takes 52 to 63, both row by row, so
            // enemy18[i][j] uses entry 42 + i * 2 + j.
            for(int i = 0; i < enemy18.length; i++)
            {
                for(int j = 0; j < enemy18[0].length; j++)
                {
                    enemy18[i][j] = Image.createImage(buf, info[index][0], info[index][1]);
                    index++;
                }

            }

            for(int i = 0; i < enemy20.length; i++)
            {
                for(int j = 0; j < enemy20[0].length; j++)
                {
                    enemy20[i][j] = Image.createImage(buf, info[index][0], info[index][1]);
                    index++;
                }

            }

            // enemy13 is split around enemy19: slots 0 to 5 take entries 64 to 69, enemy19 takes
            // 70 to 77, and slots 6 to 10 take 78 to 82. Merging the two enemy13 loops would shift
            // every later image onto the wrong entry.
            for(int i = 0; i < 6; i++)
            {
                enemy13[i] = Image.createImage(buf, info[index][0], info[index][1]);
                index++;
            }

            for(int i = 0; i < enemy19.length; i++)
            {
                enemy19[i] = Image.createImage(buf, info[index][0], info[index][1]);
                index++;
            }

            for(int i = 6; i < enemy13.length; i++)
            {
                enemy13[i] = Image.createImage(buf, info[index][0], info[index][1]);
                index++;
            }

            buf = null;
            return;
        }
        catch(Exception e)
        {
            System.out.println("em image create err:"+ e + "." + step);
        }
    }

    /**
     * Guarded by item, which is allocated before the try. The twelve item images take entries 0 to
     * 11, and the two itemEx images take 12 and 13. loadGameImages does not call this method, so
     * item and itemEx stay null until it runs.
     */
    public void loadItemImages()
    {
        if(item != null)
        {
            return;
        }
        item = new Image[12];
        itemEx = new Image[2];
        int[][] info = readInfoFile("/item.txt");
        int step = 0;
        try
        {
            InputStream inputstream = this.getClass().getResourceAsStream("/item.dat");
            byte[] buf = new byte[info[info.length - 1][0] + info[info.length - 1][1]];
            new DataInputStream(inputstream).readFully(buf);
            inputstream.close();
            int index = 0;
            for(int i = 0; i < item.length; i++)
            {
                item[i] = Image.createImage(buf, info[index][0], info[index][1]);
                index++;
            }

            itemEx[0] = Image.createImage(buf, info[index][0], info[index][1]);
            index++;
            itemEx[1] = Image.createImage(buf, info[index][0], info[index][1]);
            buf = null;
            return;
        }
        catch(Exception e)
        {
            System.out.println("item image create err:"+ e + "." + step);
        }
    }
}
