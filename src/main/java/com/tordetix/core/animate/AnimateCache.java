/*
 * Caches loaded animations, images, body sets and equipment sets by name and tracks which owners
 * hold each one. A request for a name that is missing or not ready queues the owner, and only the
 * first waiter asks the resource manager to load it. The recv methods store arriving data, bind GL
 * textures in OpenGL mode and resolve waiting owners, including animations waiting on their own
 * images. Ready notices are queued and delivered later by processAnimateReadyQueue. Releasing
 * removes owners; a name left with none is either deferred to a pending set or dropped with its
 * textures, unless it is marked to keep.
 */
package com.tordetix.core.animate;

import com.tordetix.android.opengl.GLTextureManager;
import com.tordetix.core.entry.GameMain;
import com.tordetix.core.image.EquipmentSet;
import com.tordetix.core.image.ImageSet;
import com.tordetix.core.image.PipAnimateSet;
import com.tordetix.core.resource.ResourceManager;
import com.tordetix.core.world.GameConfig;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AnimateCache
{
    /**
     * Name to loaded object: a PipAnimateSet, ImageSet or EquipmentSet. A PipAnimateSet is stored
     * here before all its images have arrived.
     */
    private static Hashtable   resourceCache         = new Hashtable();
    /**
     * A key exists only while a load for that name is outstanding; its Vector lists every owner
     * that asked while it was loading.
     */
    private static Hashtable   requestingResources   = new Hashtable();              // 需要请求加载资源的IAnimateOwner
    /**
     * Owner lists may hold IAnimateOwner objects or PipAnimateSets, which own the images they are
     * built from.
     */
    private static Hashtable   resourceOwner         = new Hashtable();              // 资源拥有者
    /**
     * Each entry is an Object[3] of owner, name and resource, as built by
     * postResourceReadyMessage.
     */
    private static Vector      readyMessageQueue     = new Vector();                 // 等待资源读取完成后通知的消息
    /**
     * Names whose owners are all gone but whose release was deferred; key and value are both the
     * name.
     */
    private static Hashtable   pendingReleaseResource = new Hashtable();
    private static Hashtable   keepResources         = new Hashtable();              // 执行资源不被删除

    public static void clearPendingReleaseAnimate()
    {
        synchronized (pendingReleaseResource)
        {
            Enumeration keys = pendingReleaseResource.keys();
            while (keys.hasMoreElements())
            {
                String name = (String) keys.nextElement();
                // Forcing skips the pending check and the deferral, so each name is dropped now
                // unless kept; a name that has gained owners again was already taken off this
                // table by addResourceOwner.
                releaseAnimate(null, name, true);
            }
            // releaseAnimate never removes names from this table, so it is emptied here after the
            // loop.
            pendingReleaseResource.clear();
        }
    }

    /**
     * Texture keys are derived from the cache name: a body set "hero" with two images binds
     * "hero_0.pip" and "hero_1.pip", and image 0 of hook unit 1 of an equipment set binds
     * "name_1_0.pip". Non-body PipAnimateSets bind nothing, since their images are ImageSets bound
     * under their own names.
     */
    private static void registerTexture(String name, Object obj)
    {
        if (obj instanceof ImageSet)
        {
            ((ImageSet) obj).bindTexture("misc", name);
        }
        else if (obj instanceof PipAnimateSet)
        {
            PipAnimateSet pas = (PipAnimateSet) obj;
            if (pas.isBody)
            {
                String[] pipNames = pas.getAllImageName();
                for (int i = 0; i < pipNames.length; ++i)
                {
                    pas.getSourceImage(i).bindTexture("role", name + "_" + i + ".pip");
                }
            }
        }
        else if (obj instanceof EquipmentSet)
        {
            EquipmentSet eqs = (EquipmentSet) obj;
            for (int i = 0; i < eqs.hookUnits.length; ++i)
            {
                String[] pipNames = eqs.hookUnits[i].equipAniSet.getAllImageName();
                for (int j = 0; j < pipNames.length; ++j)
                {
                    eqs.hookUnits[i].equipAniSet.getSourceImage(j).bindTexture("role",
                                                          name + "_" + i + "_" + j + ".pip");
                }
            }
        }
    }

    /**
     * Builds the same keys as registerTexture, so each binding is removed under the name it was
     * bound with.
     */
    private static void unregisterTexture(String name, Object obj)
    {
        if (obj instanceof ImageSet)
        {
            GLTextureManager.unregisterDynamicImage("misc", name);
        }
        else if (obj instanceof PipAnimateSet)
        {
            PipAnimateSet pas = (PipAnimateSet) obj;
            if (pas.isBody)
            {
                String[] pipNames = pas.getAllImageName();
                for (int i = 0; i < pipNames.length; ++i)
                {
                    GLTextureManager.unregisterDynamicImage("role", name + "_" + i + ".pip");
                }
            }
        }
        else if (obj instanceof EquipmentSet)
        {
            EquipmentSet eqs = (EquipmentSet) obj;
            for (int i = 0; i < eqs.hookUnits.length; ++i)
            {
                String[] pipNames = eqs.hookUnits[i].equipAniSet.getAllImageName();
                for (int j = 0; j < pipNames.length; ++j)
                {
                    GLTextureManager.unregisterDynamicImage("role", name + "_" + i + "_" + j + ".pip");
                }
            }
        }
    }

    public static void clear()
    {
        if (GameMain.openglMode)
        {
            Enumeration keys = resourceCache.keys();
            while (keys.hasMoreElements())
            {
                String name = (String) keys.nextElement();
                Object obj = resourceCache.get(name);
                unregisterTexture(name, obj);
            }
        }
        // Every table is replaced rather than cleared, so queued ready notices, waiting owners,
        // keep marks and deferred releases are all discarded.
        resourceCache = new Hashtable();
        requestingResources = new Hashtable();
        resourceOwner = new Hashtable();
        readyMessageQueue = new Vector();
        pendingReleaseResource = new Hashtable();
        keepResources = new Hashtable();
    }

    public static void processAnimateReadyQueue()
    {
        Object[][] items;
        synchronized (readyMessageQueue)
        {         
            // Snapshot and empty the queue under its lock, then call the owners outside it;
            // notices posted from inside animateReady are delivered on the next call.
            items = new Object[readyMessageQueue.size()][];
            readyMessageQueue.copyInto(items);
            readyMessageQueue.removeAllElements();
        }
        for (int i = 0; i < items.length; i++)
        {
            IAnimateOwner owner = (IAnimateOwner) items[i][0];
            String animateName = (String) items[i][1];
            owner.animateReady(animateName, items[i][2]);
        }
    }

    /**
     * 添加资源拥有者 
     */
    private static void addResourceOwner(Object owner, String name)
    {
        // A list dropped by releaseAnimate is made again, and the name leaves the deferred release.
        Vector owners = (Vector) resourceOwner.get(name);
        if (owners == null)
        {
            owners = new Vector();
            resourceOwner.put(name, owners);
        }
        // Duplicates are allowed; releaseAnimate removes every copy of an owner.
        owners.addElement(owner);
        pendingReleaseResource.remove(name);
    }

    private static void postResourceReadyMessage(IAnimateOwner owner, String animateName, Object animate)
    {
        readyMessageQueue.addElement(new Object[] {owner, animateName, animate});
    }

    private static void addToWaitingQueue(Object owner, String animateName)
    {
        Vector vec = (Vector) requestingResources.get(animateName);
        // Only the first waiter starts a load, so one name is requested once however many owners
        // ask while it is outstanding.
        if (vec == null)
        {
            vec = new Vector();
            requestingResources.put(animateName, vec);
            vec.addElement(owner);
            GameMain.resourceManager.requestResource(animateName);
        }
        else
            vec.addElement(owner);
    }

    public static void requestAnimate(IAnimateOwner owner, String animateName)
    {
        //动画加载完成，添加到该动画的拥有对象并通知完成
        Object cached = resourceCache.get(animateName);
        // A PipAnimateSet still missing images counts as not ready, so the owner waits; other
        // cached types are usable at once.
        if (cached != null && (!(cached instanceof PipAnimateSet) || ((PipAnimateSet) cached).ready()))
        {
            addResourceOwner(owner, animateName);
            postResourceReadyMessage(owner, animateName, cached);
        }
        else    //动画未就绪，加入等待队列
        {
            addToWaitingQueue(owner, animateName);
        }
    }

    public static Vector getResourceOwner(String name)
    {
        return (Vector) resourceOwner.get(name);
    }

    private static void resourceReady(String name, Object resource)
    {
        Vector requestOwners = (Vector) requestingResources.get(name);
        // No outstanding request, so no one is waiting and nothing is posted.
        if (requestOwners == null)
            return;

        requestingResources.remove(name);
        Vector owners = (Vector) resourceOwner.get(name);
        if (owners == null)
        {
            owners = new Vector();
            resourceOwner.put(name, owners);
        }
        int i;
        for (i = 0; i < requestOwners.size(); ++i)
        {
            owners.addElement(requestOwners.elementAt(i));
        }
        // Every owner in the list gets a notice, including any that held the name before this
        // load.
        for (i = 0; i < owners.size(); ++i)
        {
            Object item = owners.elementAt(i);
            if (item instanceof IAnimateOwner)
            {
                postResourceReadyMessage((IAnimateOwner) item, name, resource);
            }
            else
            {
                // Non-owner entries are animations waiting on an image, so the resource here is an
                // ImageSet; once the animation has all its images, the recursive call notifies the
                // animation's own waiters.
                PipAnimateSet pas = (PipAnimateSet) item;
                ImageSet img = (ImageSet) resource;
                pas.setImage(name, img);
                if (pas.ready())
                {
                    resourceReady(pas.fileName, pas);
                }
            }
        }
    }

    public static void recvAnimate(String animateName, byte[] pipData)
    {
        PipAnimateSet animate = new PipAnimateSet(pipData);
        animate.fileName = animateName;
        // Cached before its images arrive so later requests see it; requestAnimate still treats it
        // as not ready until ready() is true.
        resourceCache.put(animateName, animate);
        if (GameMain.openglMode)
        {
            registerTexture(animateName, animate);
        }

        String[] missingImage = animate.getMissingImage();
        for (int i = 0; i < missingImage.length; i++)
        {
            Object image = resourceCache.get(missingImage[i]);
            if (image == null)
            {
                // The animation itself waits for the image, and is resolved in resourceReady when
                // the image arrives.
                addToWaitingQueue(animate, missingImage[i]);
            }
            else
            {
                addResourceOwner(animate, missingImage[i]);
                animate.setImage(missingImage[i], (ImageSet) image);
            }
        }
        // True here only if every image was already cached; otherwise the last arriving image
        // completes it through resourceReady.
        if (animate.ready())
        {
            resourceReady(animateName, animate);
        }
    }

    public static void recvImage(String imageName, ImageSet image)
    {
        // Overwrites any object already cached under this name.
        resourceCache.put(imageName, image);
        if (GameMain.openglMode)
        {
            registerTexture(imageName, image);
        }

        resourceReady(imageName, image);
    }

    public static void recvBody(String name, PipAnimateSet bodyAs)
    {
        resourceCache.put(name, bodyAs);
        if (GameMain.openglMode)
        {
            registerTexture(name, bodyAs);
        }
        resourceReady(name, bodyAs);
    }

    public static void recvEquip(String name, EquipmentSet equSet)
    {
        resourceCache.put(name, equSet);
        if (GameMain.openglMode)
        {
            registerTexture(name, equSet);
        }
        resourceReady(name, equSet);
    }

    /**
     * Removes this animation from each of its images' owner lists; an image left with no owners is
     * dropped and unbound unless kept, using getSourceImage(i) in the same order as
     * getAllImageName.
     */
    private static void releaseImageOfAnimate(PipAnimateSet res)
    {
        String[] imageNames = res.getAllImageName();
        for (int i = 0; i < imageNames.length; ++i)
        {
            Vector animates = (Vector) resourceOwner.get(imageNames[i]);
            if (animates != null)
            {
                for (int j = 0; j < animates.size(); ++j)
                {
                    if (animates.elementAt(j) == res)
                    {
                        animates.removeElementAt(j);
                        --j;
                    }
                }
            }
            if(animates == null || animates.size() == 0)
            {
                resourceOwner.remove(imageNames[i]);
                if(keepResources.get(imageNames[i])==null)
                {
                    resourceCache.remove(imageNames[i]);
                    if (GameMain.openglMode)
                    {
                        unregisterTexture(imageNames[i], res.getSourceImage(i));
                    }
                }
            }
        }
    }
    
    public static int getOwnerCount(String name)
    {
    	synchronized(resourceOwner){
	    	// Unknown names give 0.
	    	Vector v = (Vector)resourceOwner.get(name);
	    	if (v != null)
	    		return v.size();
    	}
    	return 0;
    }

    /**
     * Drops the whole owner list however many owners hold the name, and releases at once with no
     * deferral; a kept name loses its owners but stays cached.
     */
    public static void releaseResource(String name)
    {
        Object res = resourceCache.get(name);
        if (res == null)
            return;
        
        resourceOwner.remove(name);
        if(keepResources.get(name)==null)
        {  
            resourceCache.remove(name);
            if (GameMain.openglMode)
            {
                unregisterTexture(name, res);
            }
    		if(res instanceof PipAnimateSet && !((PipAnimateSet)res).isBody)
    		{
    			releaseImageOfAnimate((PipAnimateSet) res);
    		}
        }
    }

    public static void releaseAnimate(IAnimateOwner owner, String name, boolean force)
    {
        Object res = resourceCache.get(name);
        if (res == null)
            return;
        
        Vector owners = (Vector) resourceOwner.get(name);
        if (owners != null)
        {
            // Removes every entry identical to this owner; the index steps back so the shifted
            // next element is not skipped.
            for (int i = 0; i < owners.size(); ++i)
            {
                if (owners.elementAt(i) == owner)
                {                   
                    owners.removeElementAt(i);
                    --i;
                }                
            }
        }
        // With two owners and one releasing, the list keeps one entry and nothing is released.
        if(owners == null || owners.size() == 0)
        {
            resourceOwner.remove(name);
            // A name already waiting for deferred release is not processed again unless forced.
            if(!force && pendingReleaseResource.containsKey(name))
                return;
            // Unless forced or animateCacheType is 2, the drop is deferred;
            // clearPendingReleaseAnimate performs it later, and a new request before then cancels
            // it through addResourceOwner.
            if(!force && GameConfig.animateCacheType!=2)
            {
                pendingReleaseResource.put(name, name);
                return;
            }
            // Kept names stay cached with zero owners.
            if(keepResources.get(name)==null)
            {  
                resourceCache.remove(name);
                if (GameMain.openglMode)
                {
                    unregisterTexture(name, res);
                }
            	// Non-body animations also release the images they own; body sets bound their
            	// images themselves above.
            	if(res instanceof PipAnimateSet && !((PipAnimateSet)res).isBody)
            	{
            		releaseImageOfAnimate((PipAnimateSet) res);
            	}
            }
        }
    }
    
    public static void registerKeepResource(String name)
    {
        // No method shown removes a single mark; only clear() empties the table.
        keepResources.put(name, name);
    }

    /**
     * Loads synchronously from resourceManager when the name is not cached. Load exceptions are
     * ignored, leaving null. A .pec (TYPE_PEC) only prepares a particle player and returns null.
     */
    public static Object loadAnimate(String name, boolean cache)
    {
        Object cached = resourceCache.get(name);
    	if(cached==null)
        {
            byte[] data = GameMain.resourceManager.findResource(name);
            int type = ResourceManager.resourceType(name);
            switch(type)
            {
            case ResourceManager.TYPE_CTN:
                PipAnimateSet animateSet = new PipAnimateSet(data);
                animateSet.fileName = name;
                String[] imgs = animateSet.getAllImageName();
                for (int i = 0; i < imgs.length; i++)
                {
                    // Each image is loaded recursively with the same cache flag; a failed image
                    // load passes null to setImage.
                    animateSet.setImage(imgs[i], (ImageSet)loadAnimate(imgs[i], cache));
                }
                cached = animateSet;
                break;
            case ResourceManager.TYPE_PIP:
            case ResourceManager.TYPE_PNG:
                try
                {
                    cached = new ImageSet(data);
                }
                catch (Exception e)
                {
                }
                break;
            case ResourceManager.TYPE_PEC:
                try
                {
                    GameMain.particleEffectManager.getPlayer(name, 0);
                }
                catch (Exception e)
                {
                }
                break;
            case ResourceManager.TYPE_AK:
                try
                {
                    cached = PipAnimateSet.loadBodyFile(name, data);
                }
                catch (Exception e)
                {
                }
                break;
            case ResourceManager.TYPE_EP:
                EquipmentSet equipSet = new EquipmentSet();
                try
                {
                    equipSet.load(name, data);
                    cached = equipSet;
                }
                catch (Exception e)
                {
                }
                break;
            default:
                break;
            }
            // Null results are never stored, so a later call tries to load again.
            if (cached == null )
            {
            	cached = null;
           }
	       	else if (cache)
	       	{
                // With cache false the object is returned but not stored, so each call loads a new
                // one.
                resourceCache.put(name, cached);
                if (GameMain.openglMode)
                {
                    registerTexture(name, cached);
                }
                // Anything cached through this path is marked to keep, so later releases never
                // remove it from resourceCache.
                registerKeepResource(name);
	       	}
        }
       	return cached;
    }
    
    public static boolean isResourceCached(String name)
    {
        // True for any stored name, including a PipAnimateSet still waiting for images.
        return resourceCache.containsKey(name);
    }
}
