package app.game;

import android.content.res.AssetManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public final class RoomGraph {

    public final HashMap<String,List<String>> links=new HashMap<>();

    public final HashMap<String,String> aliases=new HashMap<>();

    public boolean loaded;

    public String findAlias(final String name){
        if(name==null)return null;

        final String n=name.trim();

        if(n.length()==0)return null;

        return aliases.get(n);
    }

    public synchronized String getAlias(final String name){
        return findAlias(name);
    }

    public synchronized String resolveRoom(final String name){
        // 先按名称或别名精确匹配
        String exact=findAlias(name);

        if(exact!=null)return exact;

        if(name==null)return null;

        final String trimmed=name.trim();

        if(trimmed.length()==0)return null;

        int count=0;

        String match=null;

        final java.util.Iterator<String> it=links.keySet().iterator();

        while(it.hasNext()){
            final String key=it.next();

            // 名称互相包含即视为匹配，匹配多于一个时无法确定
            if(key.contains(trimmed)||trimmed.contains(key)){
                count++;

                if(count>1)return null;

                match=key;
            }
        }

        return(count==1)?match:null;
    }

    public synchronized boolean isSameRoom(final String first,final String second){
        if(second==null)return false;

        final String left=first.trim();

        final String right=second.trim();

        if(left.equals(right))return true;

        String leftAlias=findAlias(left);

        final String rightAlias=findAlias(right);

        return leftAlias!=null&&leftAlias.equals(rightAlias);
    }

    public synchronized boolean load(final AssetManager manager){
        if(loaded)return true;
        // parseRooms：从 www/scene/rooms.dat 解析有向图。
        
            if(parseRooms(manager)){
                loaded=true;
                return true;
            }
            return false;
    }

    public synchronized List<RoomStep> findPath(String from,String to,final HashSet<String> blocked){
        if(from==null)return Collections.emptyList();

        // 允许直接传入任意房间名或别名, 自动解析为规范名称
        from=from.trim();
        to=to.trim();
        from=resolveRoom(from);
        to  =resolveRoom(to);
        if(from==null||to==null)return Collections.emptyList();
        if(from.equals(to))return Collections.emptyList();

        // 检查房间是否在路径图中
        if(!links.containsKey(from)||!links.containsKey(to))return Collections.emptyList();

        final LinkedList<String> queue=new LinkedList<>();

        final HashMap<String,String> prev=new HashMap<>();

        final HashMap<String,String> via=new HashMap<>(); // reached room -> exit used to reach it

        final HashSet<String> visited=new HashSet<>();

        queue.add(from);

        visited.add(from);

        while(!queue.isEmpty()){
            final String room=queue.removeFirst();

            if(to.equals(room))break;

            final List<String> exits=links.get(room);

            if(exits==null)continue;

            for(int i=0;i<exits.size();i++){
                final String dir=exits.get(i);

                if(dir==null||dir.length()==0)continue;

                final String next=resolveRoom(dir);

                if(next==null||!links.containsKey(next))continue;

                if(blocked!=null){
                    if(blocked.contains(room+'\u0001'+next)||blocked.contains(room+'\u0001'+dir))continue;
                }

                if(visited.contains(next))continue;

                visited.add(next);

                prev.put(next,room);

                via.put(next,dir);

                queue.add(next);
            }
        }

        if(!prev.containsKey(to))return Collections.emptyList();

        final LinkedList<RoomStep> path=new LinkedList<RoomStep>();

        String curr = to;

        while(prev.containsKey(curr)){
            path.addFirst(new RoomStep(via.get(curr),curr));
            curr=prev.get(curr);
        }

        return path;
    }

    public void addRoom(

        final String roomName,

        final String alias,

        final List<String> exits,

        final HashMap<String,String> map, final HashSet<String> ambiguous){

        if(roomName==null)return;

        final String name=roomName.trim();

        if(name.length()==0)return;

        final String trimmedAlias=alias==null?null:alias.trim();

        final ArrayList<String> exitList=new ArrayList<>();

        for(int i=0;i<exits.size();i++){
            final String s=exits.get(i);

            if(s==null)continue;

            final String r=s.trim();

            if(r.length()>0){
                exitList.add(r);
            }
        }

        links.put(name,exitList);

        aliases.put(name,name);

        if(trimmedAlias!=null&&trimmedAlias.length()>0&&!trimmedAlias.equals(name)&&!ambiguous.contains(trimmedAlias)&&name.equals(map.get(trimmedAlias))){
            aliases.put(trimmedAlias,name);
        }
    }

    public boolean parseRooms(final AssetManager mgr){

        InputStream is=null;
        try{
            is=mgr.open("www/scene/rooms.dat");
            // 使用 GBK 编码读取行
            final java.io.BufferedReader br=new java.io.BufferedReader(new java.io.InputStreamReader(is,java.nio.charset.Charset.forName("GBK")));
            String line;
            String parsedName1="";
            String parsedName2="";
            final ArrayList<String> currentExits=new ArrayList<>();
            final ArrayList<String> roomNames=new ArrayList<>();
            final ArrayList<String> roomAliases=new ArrayList<>();
            final ArrayList<List<String>> exitsPerRoom=new ArrayList<>();
            boolean inRoom=false;

            while((line=br.readLine())!=null){
                final String ln=line.trim();

                if(ln.length()==0){
                    continue;
                }

                if(ln.charAt(0)=='['){
                    if(inRoom){
                        roomNames.add(parsedName1);
                        roomAliases.add(parsedName2);
                        exitsPerRoom.add(new ArrayList<>(currentExits));
                    }
                    currentExits.clear();
                    // 方括号内以数字开头的节才是房间
                    final int bracketEnd=ln.indexOf(']');
                    if(bracketEnd>1){
                        char d1=ln.charAt(1);
                        if(d1>='0'&&d1<='9'){
                            inRoom=true;
                        }else{
                            inRoom=false;
                        }
                    }else{
                        inRoom=false;
                    }
                    parsedName1="";
                    parsedName2="";
                    continue;
                }

                // 只有在标记为 inRoom 的时候我们才去解析该行
                if(!inRoom) continue;

                final int eq=ln.indexOf('=');

                if(eq<=0) continue;

                final String key=ln.substring(0,eq).trim();
                final String value=ln.substring(eq+1).trim();

                if(key.equalsIgnoreCase("Name1")){
                    parsedName1=value;
                }else if(key.equalsIgnoreCase("Name2")){
                    parsedName2=value;
                }else if(key.length()>3&&key.regionMatches(true,0,"Out",0,3)){
                    final char idx=key.charAt(3);
                    if(idx>='0'&&idx<='9'&&value.length()>0){
                        currentExits.add(value);
                    }
                }
            }

            // 文件结束时保存最后一个 inRoom（如果有）
            if(inRoom){
                roomNames.add(parsedName1);
                roomAliases.add(parsedName2);
                exitsPerRoom.add(new ArrayList<>(currentExits));
            }

            final HashSet<String> roomNameSet=new HashSet<>();
            for(int ii=0;ii<roomNames.size();ii++){
                if(roomNames.get(ii)!=null&&roomNames.get(ii).trim().length()>0){
                    roomNameSet.add(roomNames.get(ii).trim());
                }
            }

            final HashMap<String,String> aliasRooms=new HashMap<>();
            final HashSet<String> ambiguous=new HashSet<>(); // ambiguous aliases
            for(int ii=0;ii<roomNames.size();ii++){
                final String nm=roomNames.get(ii)==null?"":roomNames.get(ii).trim();
                final String al=roomAliases.get(ii)==null?"":roomAliases.get(ii).trim();
                if(nm.length()==0||al.length()==0) continue;
                if(nm.equals(al)) continue;
                if(roomNameSet.contains(al)) continue;
                final String exist=aliasRooms.get(al);
                if(exist==null){
                    aliasRooms.put(al,nm);
                }else if(!exist.equals(nm)){
                    ambiguous.add(al);
                }
            }

            for(int ii=0;ii<roomNames.size();ii++){
                addRoom(roomNames.get(ii),roomAliases.get(ii),exitsPerRoom.get(ii),aliasRooms,ambiguous);
            }

            br.close();
            is=null;
            return links.size()>0;

        }catch(final Exception e){
            try{
                if(is!=null)is.close();
            }catch(final Exception x){
            }
            return false;
        }finally{
            try{
                if(is!=null)is.close();
            }catch(final Exception x){
            }
        }
    }

}
